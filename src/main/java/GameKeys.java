/*
 * Maps device key codes to game directions, fire, soft keys, star and pound, and keeps the held
 * keys as a bit set in keyState. The isKey tests accept either a stored code or a keypad digit.
 * pressKey and releaseKey run those tests and set or clear the matching bits, then return the
 * updated mask. The stored codes are static and shared: the static block sets the soft keys, and
 * initKeys later replaces them and sets the direction and fire codes, which stay 0 until it runs.
 */
import javax.microedition.lcdui.Canvas;

public final class GameKeys
{
    private static int keyUp;
    private static int keyDown;
    private static int keyLeft;
    private static int keyRight;
    private static int keyFire;
    private static int keySoftLeft;
    private static int keySoftRight;
           /**
            * Held-key bits are up 1, down 2, left 4, right 8 and fire 0x10. Digits 0 to 9 use bits
            * 5 to 14, star is 0x8000, pound 0x10000, left soft 0x20000 and right soft 0x40000.
            */
           public static int keyState;

    /**
     * The canvas is only checked for null; the codes written are fixed values, not read from it.
     */
    public static void initKeys( Canvas canvas )
    {
        if ( canvas == null ) {
            throw new IllegalArgumentException( "n" );
        } 
        
        keySoftLeft = -6;
        keySoftRight = -7;
        keyUp = -1;
        keyDown = -2;
        keyLeft = -3;
        keyRight = -4;
        keyFire = -5;
    } 

    public static final boolean isKeyUp( int keyCode )
    {
        // A code of 0 never matches, so it cannot equal a direction or fire field that is still at
        // its default 0 before initKeys runs.
        if ( keyCode == 0 ) {
            return false;
        }

        // The 2 key also counts as up, just as 8, 4, 6 and 5 count for down, left, right and fire
        // in the tests below.
        if ( ( keyCode == keyUp ) || ( keyCode == Canvas.KEY_NUM2 ) ) {
            return true;
        } else {
            return false;
        } 
    } 

    public static final boolean isKeyDown( int keyCode )
    {
        if ( keyCode == 0 ) {
            return false;
        }

        if ( ( keyCode == keyDown ) || ( keyCode == Canvas.KEY_NUM8 ) ) {
            return true;
        } else {
            return false;
        } 
    } 

    public static final boolean isKeyLeft( int keyCode )
    {
        if ( keyCode == 0 ) {
            return false;
        }

        if ( ( keyCode == keyLeft ) || ( keyCode == Canvas.KEY_NUM4 ) ) {
            return true;
        } else {
            return false;
        } 
    } 

    public static final boolean isKeyRight( int keyCode )
    {
        if ( keyCode == 0 ) {
            return false;
        }

        if ( ( keyCode == keyRight ) || ( keyCode == Canvas.KEY_NUM6 ) ) {
            return true;
        } else {
            return false;
        } 
    } 

    public static final boolean isKeyFire( int keyCode )
    {
        if ( keyCode == 0 ) {
            return false;
        }

        if ( ( keyCode == keyFire ) || ( keyCode == Canvas.KEY_NUM5 ) ) {
            return true;
        } else {
            return false;
        } 
    } 

    public static final boolean isKeySoftLeft( int keyCode )
    {
        if ( keyCode == 0 ) {
            return false;
        } else if ( keyCode == keySoftLeft ) {
            return true;
        } else {
            return false;
        } 
    } 

    public static final boolean isKeySoftRight( int keyCode )
    {
        if ( keyCode == 0 ) {
            return false;
        } else if ( keyCode == keySoftRight ) {
            return true;
        } else {
            return false;
        } 
    } 

    public static final boolean isKeyStar( int keyCode )
    {
        if ( keyCode == 0 ) {
            return false;
        } else if ( keyCode == Canvas.KEY_STAR ) {
            return true;
        } else {
            return false;
        } 
    } 

    public static int pressKey( int keyCode )
    {
        // The two chains run independently, so one key may set two bits. KEY_NUM5 (53) sets fire
        // 0x10 and also digit bit 53 - 48 + 5 = 10, which is 0x400.
        if ( isKeyFire( keyCode ) ) {
            keyState |= 0x10;
        } else if ( isKeyLeft( keyCode ) ) {
            keyState |= 4;
        } else if ( isKeyRight( keyCode ) ) {
            keyState |= 8;
        } else if ( isKeyUp( keyCode ) ) {
            keyState |= 1;
        } else if ( isKeyDown( keyCode ) ) {
            keyState |= 2;
        } 
        
        // Number keys 0..9 occupy bits 5..14
        if ( ( keyCode >= Canvas.KEY_NUM0 ) && ( keyCode <= Canvas.KEY_NUM9 ) ) {
            keyState |= ( 0x01 << ( keyCode - Canvas.KEY_NUM0 + 5 ) );
        } else if ( keyCode == Canvas.KEY_STAR ) {
            keyState |= 0x8000;
        } else if ( keyCode == Canvas.KEY_POUND ) {
            keyState |= 0x10000;
        } else if ( isKeySoftLeft( keyCode ) ) {
            keyState |= 0x20000;
        } else if ( isKeySoftRight( keyCode ) ) {
            keyState |= 0x40000;
        } 
        
        return keyState;
    } 

    public static int releaseKey( int keyCode )
    {
        // Clears exactly the bits that pressKey sets for the same code, so a press and release of
        // one key leave the other held keys unchanged.
        if ( isKeyFire( keyCode ) ) {
            keyState &= ~0x10;
        } else if ( isKeyLeft( keyCode ) ) {
            keyState &= ~4;
        } else if ( isKeyRight( keyCode ) ) {
            keyState &= ~8;
        } else if ( isKeyUp( keyCode ) ) {
            keyState &= ~1;
        } else if ( isKeyDown( keyCode ) ) {
            keyState &= ~2;
        } 

        if ( ( keyCode >= Canvas.KEY_NUM0 ) && ( keyCode <= Canvas.KEY_NUM9 ) ) {
            keyState &= ~( 0x01 << ( keyCode - Canvas.KEY_NUM0 + 5 ) );
        } else if ( keyCode == Canvas.KEY_STAR ) {
            keyState &= ~0x8000;
        } else if ( keyCode == Canvas.KEY_POUND ) {
            keyState &= ~0x10000;
        } else if ( isKeySoftLeft( keyCode ) ) {
            keyState &= ~0x20000;
        } else if ( isKeySoftRight( keyCode ) ) {
            keyState &= ~0x40000;
        } 

        return keyState;
    } 

    static 
    {
        // These are the soft-key codes used until initKeys replaces them.
        keySoftLeft = 1000;
        keySoftRight = 2000;
        keyState = 0;
    } 
}
