import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Splatterhouse extends MIDlet
{
  public static GameCanvas gameCanvas;
  
  public static Display display;
  
  public final void startApp()
  {
    // The canvas and its thread are created only on the first start; later starts after a pause
    // show the same canvas again.
    if(gameCanvas == null) {
	    display = Display.getDisplay(this);
	    gameCanvas = new GameCanvas(this, display);
	    display.setCurrent(gameCanvas);
	    gameCanvas.attachCanvas();
	    new Thread(gameCanvas).start();
    } else {
	    display = Display.getDisplay(this);
	    display.setCurrent(gameCanvas);
    }
  }
  
  public final void pauseApp()
  {
    // Pauses the game only while GameCanvas.levelIds is zero or less.
    if(GameCanvas.levelIds <= 0 && gameCanvas != null)
    	GameCanvas.pauseGame();
  }
  
  public final void destroyApp(boolean unconditional)
  {
    if(gameCanvas != null)
    	GameCanvas.stopGame();
  }
}
