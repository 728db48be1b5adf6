/*
 * Loads up to 15 sounds from one resource into MIDP players, choosing WAV or MIDI by the first
 * byte, and lets only one sound play at a time.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{

	static Player[] players;
	static int currentPlayer;
	static String[] mimeTypes;

	static
	{
		players = new Player[15];
		currentPlayer = -1;
		mimeTypes = new String[15];
	}


	static void loadSounds(String dataFile)
	{
		Game.loadResource(dataFile);

		if (players == null)
		{
			players = new Player[15];
		}
		for (int i = 0; i < 15; i++)
		{

			byte[] snd;
			// Empty entries, and entries whose player creation throws, leave that slot null.
			if ((snd = Game.readEntry(i)).length != 0)
			{

				// 'R' starts a RIFF/WAVE file, 'M' starts a MIDI file
				if (snd[0] == 82)
				{
					mimeTypes[i] = "audio/x-wav";
				}
				else if (snd[0] == 77)
				{
					mimeTypes[i] = "audio/midi";
				}

				try
				{
					players[i] = Manager.createPlayer(new ByteArrayInputStream(snd), mimeTypes[i]);
				}
				catch (Exception e)
				{
				}
			}
		}

		// The stream is closed only after all 15 entries have been read.
		Game.closeStream();
	}

	static void playSound(int index, boolean loop)
	{
		try
		{
			// A new request is ignored while the last started sound is still playing.
			if (currentPlayer != -1 && players[currentPlayer].getState() == Player.STARTED)
			{
				return;
			}

			// Looping asks for 100 repeats, not endless play.
			players[index].setLoopCount(loop ? 100 : 1);

			players[index].start();

			currentPlayer = index;
			return;

		}
		catch (Exception e)
		{
			return;
		}
	}

	static void stopSound()
	{
		try
		{
			if (players != null && currentPlayer != -1)
			{
				players[currentPlayer].stop();
			}
		}
		catch (Exception e)
		{
		}
	}

}
