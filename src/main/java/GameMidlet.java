import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Creates the GameScreen and keeps it, the Display and the MIDlet version in statics for other
 * code. startApp, called on start and on each resume, refreshes the screen, and destroyApp clears
 * the current screen before notifying the platform.
 */
public class GameMidlet extends MIDlet {
	public static GameMidlet instance;
	public static GameScreen engine;
	public static Display display;
	public static volatile boolean suspended = true;
    public static String appVersion;
    public static String supportContact;
    
	static long appKey = 78187493520L;
	
	public GameMidlet() {
		GameMidlet.instance = this;
		GameMidlet.engine = new GameScreen();
		GameMidlet.display = Display.getDisplay(this);
        GameMidlet.appVersion = this.getAppProperty("MIDlet-Version");
        GameMidlet.supportContact = "support@games.example";
	}
	
	public void startApp() {
		if (GameMidlet.engine != null) {
			GameMidlet.engine.refreshDisplay();
		}
	}
	
	public void pauseApp() {
	}
	
	public void destroyApp(final boolean unconditional) {
		if (Display.getDisplay(this) != null) {
			Display.getDisplay(this).setCurrent(null);
		}
		this.notifyDestroyed();
	}
}
