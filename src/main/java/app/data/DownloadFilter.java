/*
 * Two-way test that decides whether an Actor passes a download filter.
 */
package app.data;

import app.game.Actor;

public interface DownloadFilter
{
    public boolean accepts(Actor project);
    public boolean rejects(Actor project);
}
