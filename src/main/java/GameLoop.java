/**
 * Drives the game at about 30 steps a second: Game.update when not paused, otherwise only
 * Game.render, and the loop resumes after any exception.
 */
final class GameLoop implements Runnable
{
	
	private final Game game;
	
	GameLoop(Game owner)
	{
		game = owner;
	}
	
	public final void run()
	{
		while(true)
		{
			try
			{
				do
				{
					if(!game.paused)
					{
						Game.update();
					}
					else
					{
						Game.render();
					}
					
					try
					{
						Thread.sleep(33L);
					}
					catch(InterruptedException interrupted)
					{
					}
				}
				while(true);
			}
			catch(Exception ignored)
			{
			}
		}
	}
	
}
