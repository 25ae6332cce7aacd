import javax.microedition.lcdui.Graphics;

/**
 * One sports event. load() loads its art, nextRound() shows the next round or the results,
 * start() runs a round and paint(Graphics) draws it.
 */
public interface Playable {
    public void load();

    public void nextRound( int key );

    public void start();

    public void stop();

    public void pause();

    public void resume();

    public void paint( Graphics g );

    public void keyPressed( int key );

    public void dispose();

    public int getState();

    public int[] getResults();
}
