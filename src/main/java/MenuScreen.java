import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound player: MIDI tunes through the Mobile Media API. Where a player can't be made or
 * started, the failure is caught and the game goes on without sound.
 */
public final class MenuScreen
{
	private Player[] players;
	private int count;
	private int level = 100;
	private boolean muted;

	public MenuScreen(int capacity)
	{
		players = new Player[capacity];
	}

	/**
	 * Returns the id of a realized, prefetched player for the resource, or -1 where none can be
	 * made.
	 */
	public final int loadMusic(String resource)
	{
		if (count >= players.length)
			return -1;
		try
		{
			InputStream in = getClass().getResourceAsStream(resource);
			Player p = Manager.createPlayer(in, "audio/midi");
			p.realize();
			p.prefetch();
			players[count] = p;
			applyLevel(p);
			return count++;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * Plays id from its start, stopping whatever plays: music 0 loops it, n plays it n times.
	 * Nothing plays while muted.
	 */
	public final void play(int id, int music)
	{
		if (muted || id < 0 || id >= count)
			return;
		stopAll();
		try
		{
			players[id].setLoopCount(music == 0 ? -1 : music);
			players[id].setMediaTime(0);
			players[id].start();
		}
		catch (Exception e) {}
	}

	public final void setSoundLevel(int percent)
	{
		level = percent;
		for (int i = 0; i < count; i++)
			applyLevel(players[i]);
	}

	private void applyLevel(Player p)
	{
		try
		{
			VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(level);
		}
		catch (Exception e) {}
	}

	public final void setMuted(boolean on)
	{
		muted = on;
		if (on)
			stopAll();
	}

	/**
	 * Stops every player.
	 */
	public final void stopAll()
	{
		for (int i = 0; i < count; i++)
		{
			try
			{
				if (players[i].getState() == Player.STARTED)
					players[i].stop();
			}
			catch (Exception e) {}
		}
	}
}
