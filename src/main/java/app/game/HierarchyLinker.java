/*
 * Resolves parent links by name after entities are spawned. It runs two identical passes, first
 * over the hierarchy buffer and then over the entity list, looking up each parentName in
 * spawnedMap and calling addChild on the parent it finds. Finally it hands spawnedMap to
 * LightingManager.linkParents.
 */
package app.game;

import app.data.BufferedList;
import app.data.ItemList;
import app.data.SafeMap;
import app.editor.Logger;
import app.effects.LightingManager;

public class HierarchyLinker
{

	public static void linkChildren (BufferedList<GameEntity> hierarchyBuffer, SafeMap<String, GameEntity> spawnedMap, ItemList<GameEntity> entities)
	{
		for (int i = 0; i < hierarchyBuffer.size(); i++)
		{
			GameEntity e = hierarchyBuffer.get(i);
			if (e.parentName != null)
			{
				GameEntity p = spawnedMap.get(e.parentName);
				// A parent found with typeId -1 is handled like a missing name: it is only logged,
				// at level 2.
				if (p != null && p.typeId != -1)
				{
					// Skips a parent with the same uid, so an entity never becomes its own child.
					if (!p.uid.equals(e.uid))
					{
						p.addChild(e);
						Logger.log(e + " added as child for " + e.parent);

					}
				}
				else
				{
					Logger.logAt("NO PARENT FOUND WITH NAME " + e.parentName, (short) 2);
				}
			}
		}
		// An entity present in both collections reaches addChild once per collection.
		for (int i = 0; i < entities.size(); i++)
		{
			GameEntity e = entities.get(i);
			if (e.parentName != null)
			{
				GameEntity p = spawnedMap.get(e.parentName);
				if (p != null && p.typeId != -1)
				{
					if (!p.uid.equals(e.uid))
					{
						p.addChild(e);
						Logger.log(e + " added as child for " + e.parent);


					}
				}
				else
				{
					Logger.logAt("NO PARENT FOUND WITH NAME " + e.parentName, (short) 2);
				}
			}
		}
		LightingManager.linkParents(spawnedMap);
	}
}
