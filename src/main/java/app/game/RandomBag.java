/*
 * Hands out items in random order, each once per round, then starts a new round with the full set.
 */
package app.game;

import app.data.ItemList;
import app.data.PlatformService;

public class RandomBag<T> {

	public T[] items;
	public ItemList<T> bag;

	public RandomBag(T[] items) {
		this.items = items;
		refill();
	}

	public T take() {
		int index = PlatformService.randomInt(bag.size());
		T item = bag.get(index);
		bag.removeAt(index);
		// Refilling right after the last take keeps the bag non-empty between calls; with items A,
		// B and C each appears once in every three takes.
		if (bag.size() == 0) refill();
		return item;
	}

	public final void refill() {
		if (bag == null) bag = new ItemList<T>(items.length);
		for (int i = 0; i < items.length; i++) {
			bag.add(items[i]);
		}
	}

	@Override
	public String toString() {
		return bag.toString();
	}

}
