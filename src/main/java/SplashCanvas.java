import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen shown for 3.5 seconds, or until the user taps or presses a key, before handing
 * over to the main form.
 */
class SplashCanvas extends Canvas {
    private WeatherMIDlet midlet;
    private Image logo;
    private Timer timer;

    public SplashCanvas(WeatherMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // A missing or unreadable logo is ignored; paint then draws only the text.
        try { logo = Image.createImage("/logo.png"); } catch (Exception e) {}
        timer = new Timer();
        // The timer fires on its own thread, so closeSplash can run concurrently with a key or
        // pointer event.
        timer.schedule(new TimerTask() { public void run() { closeSplash(); } }, 3500);
    }

    protected void paint(Graphics g) {
        int w = getWidth(); int h = getHeight();
        g.setColor(0xFFFFFF); g.fillRect(0, 0, w, h);
        if (logo != null) g.drawImage(logo, w / 2, h / 2 - 20, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(0x000000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.drawString(midlet.txtSplash[midlet.currentLang], w / 2, h / 2 + 30, Graphics.HCENTER | Graphics.TOP);
    }

    // Called by the timer or on user input; stops the timer and shows the main form
    final void closeSplash() {
        // Cancelling and nulling the timer keeps a pending task from firing after an early skip;
        // the timer thread and a key or tap check it under one lock, so only the first call goes on.
        synchronized (this) { if (timer == null) return; timer.cancel(); timer = null; }
        midlet.showMainForm(); 
    }

    // Tapping the screen or pressing any key skips the splash
    protected void pointerPressed(int x, int y) { closeSplash(); }
    protected void keyPressed(int keyCode) { closeSplash(); }
}
