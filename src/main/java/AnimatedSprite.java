/*
 * Cuts a sprite sheet into a grid of equal frames and draws one of them at a position. The
 * frame-size constructor records each frame's top-left corner in xs and ys, reading the sheet row
 * by row, and fills frameOrder with 0, 1, 2 and so on. activeOrder points at that order, setFrame
 * picks an entry of it, and paint maps the entry to a corner and draws that region at x - offsetX,
 * y - offsetY.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite
{
    private short[] xs;
    private short[] ys;
    public Image image;
    private short frameCount;
    private short[] frameOrder;
    /**
     * Order that setFrame indexes into; paint reads the frame number to draw from it.
     */
    private short[] activeOrder;
    private short currentIndex;
    private short frameLimit;
    public short frameWidth;
    public short frameHeight;
    public short x;
    public short y;
    public short offsetX;
    public short offsetY;

    public AnimatedSprite( Image image, int frameWidth, int frameHeight )
    {
        // Counts every frame that fits. If the arguments are rejected, no field is set, so
        // frameCount stays 0 and paint draws nothing.
        layoutFrames( image, 0, 0, frameWidth, frameHeight, 0 );
    } 

    public AnimatedSprite()
    {
        reset();
    } 

    // A frameCount of 0 takes every frame that fits in the image.
    private int layoutFrames( Image image, int startX, int startY, int frameWidth, int frameHeight, int frameCount )
    {
        if ( ( startX < 0 ) || ( startY < 0 ) || ( frameCount < 0 ) || ( frameWidth <= 0 ) || ( frameHeight <= 0 ) || ( image == null ) ) {
            
            return -1;
        } 

        reset();
        this.image = image;
        this.frameWidth = (short) frameWidth;
        this.frameHeight = (short) frameHeight;
        
        // This first pass only counts. For a 64x32 image with 16x16 frames and a start of (0,0),
        // each row holds 4 frames and 2 rows fit, giving 8.
        if ( frameCount == 0 ) {
            for ( int rowY = startY; rowY + frameHeight <= image.getHeight(); rowY += frameHeight ) {
                int colX = 0;
                
                // Only the first row starts at startX; later rows start at the left edge.
                if ( rowY == startY ) {
                    colX = startX;
                } 
                
                while ( colX + frameWidth <= image.getWidth() ) {
                    ++frameCount;
                    colX += frameWidth;
                } 
            } 
        } 
        
        this.frameCount = (short) frameCount;

        // The arrays are kept across calls when they are already large enough, since reset leaves
        // them in place.
        if ( ( xs == null ) || ( xs.length < this.frameCount ) ) {
            xs = new short[this.frameCount];
            ys = new short[this.frameCount];
            frameOrder = new short[this.frameCount];
        } 

        activeOrder = frameOrder;
        frameLimit = this.frameCount;
        int fc = 0;
        
        // The second pass stores the corners in row-major order. In the 64x32 example, frame 5
        // lands at (16,16).
        for ( int rowY = startY; (rowY + frameHeight <= image.getHeight()) && (fc < frameCount); rowY += frameHeight ) {
            int colX = 0;
            
            if ( rowY == startY ) {
                colX = startX;
            } 
            
            while ( ( colX + frameWidth <= image.getWidth() ) && ( fc < frameCount ) ) {
                xs[fc] = (short) colX;
                ys[fc] = (short) rowY;
                frameOrder[fc] = (short) fc++;
                colX += frameWidth;
            } 
        } 
        
        return fc;
    } 

    public final void reset()
    {
        image = null;
        activeOrder = null;
        frameCount = (short)( frameLimit = 0 );
        currentIndex = 0;
        offsetY = (short)( offsetX = 0 );
        y = (short)( x = 0 );
    } 

    public final void setFrame( int frame )
    {
        // A frame at or past frameLimit is ignored, and the current frame is kept.
        if ( frame >= frameLimit ) {
            return;
        } 
        
        currentIndex = (short) frame;
    } 

    public final void setPosition( int x, int y )
    {
        this.x = (short) x;
        this.y = (short) y;
    } 

    public final void paint( Graphics g )
    {
        // An image smaller than one frame has no frame to draw.
        if ( ( image == null ) || ( frameCount == 0 ) ) {
            return;
        } 

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        short idx;
        
        // activeOrder maps the chosen index to a frame number, which must be below frameCount.
        if ( (idx = activeOrder[currentIndex]) >= frameCount ) {
            return;
        } 
        
        int drawX = x - offsetX;
        int drawY = y - offsetY;
        g.drawRegion( image, xs[idx], ys[idx], frameWidth, frameHeight, Sprite.TRANS_NONE, drawX, drawY, 0 );
        // Puts back the clip that was read at the start of paint.
        g.setClip( clipX, clipY, clipWidth, clipHeight );
    } 
}
