/*
 * MIDlet lifecycle hooks for the game. The first startApp creates the single Flags canvas, makes
 * it current, calls bindLeaderboardCanvas and starts the canvas on its own thread. A later
 * startApp only makes that same canvas current again. pauseApp and destroyApp forward to static
 * Flags methods.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Splatterhouse extends MIDlet
{
  public static Flags gameCanvas;
  
  public static Display display;
  
  public final void startApp()
  {
    if(gameCanvas == null) {
	    display = Display.getDisplay(this);
	    gameCanvas = new Flags(this, display);
	    display.setCurrent(gameCanvas);
	    gameCanvas.bindLeaderboardCanvas();
	    new Thread(gameCanvas).start();
    } else {
	    display = Display.getDisplay(this);
	    display.setCurrent(gameCanvas);
    }
  }
  
  public final void pauseApp()
  {
    // Pauses the game only while Flags.pauseGap is zero or less.
    if(Flags.pauseGap <= 0 && gameCanvas != null)
    	Flags.pauseGame();
  }
  
  public final void destroyApp(boolean unconditional)
  {
    if(gameCanvas != null)
    	Flags.stopGame();
  }
}
