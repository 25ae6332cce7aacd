import javax.microedition.lcdui.Graphics;

/**
 * Implementations advance on update() and draw themselves with paint(Graphics).
 */
public interface Playable {
    public void update();

    public void setFrame( int frame );

    public void start();

    public void stop();

    public void pause();

    public void resume();

    public void paint( Graphics g );

    public void setSpeed( int speed );

    public void dispose();

    public int getState();

    public int[] getFrameData();
}
