/*
 * Loads text bundles from two resources, a character file and an index file, and looks strings up
 * by index for one of five locales. init loads the main bundle, which answers in any locale, and
 * setLocale picks the locale. Later load calls build the resource name from the main bundle's
 * secondary text for that locale and tag the new bundle with that locale. getPrimaryText and
 * getSecondaryText read fixed indexes of the main bundle, chosen by the current locale.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class Localizer
{
             /**
              * This is -1 after init until setLocale picks a value from 0 to 4.
              */
             private static int currentLocale = 0;
    private static Localizer current = null;
    /**
     * Index of each locale's primary and secondary text in the main bundle; for example, locale 2
     * reads indexes 6 and 8.
     */
    private static int[] primaryIndexes;
    private static int[] secondaryIndexes;
    /**
     * True only while init loads the main bundle, so loadBundle tags that bundle with localeId -1.
     */
    private static boolean anyLocale = false;

           private String strings = null;
    public String baseName = null;
    private int[] offsets = null;
    /**
     * Locale this bundle was loaded for, or -1 for the main bundle; getText refuses to answer in
     * any other locale.
     */
    public int localeId;

    private Localizer() {}

    public static Localizer load( String name )
    {
        Localizer localizer;
        
        if ( ( localizer = new Localizer() ).loadBundle( name ) ) {
            return localizer;
        } else {
            return null;
        } 
    } 

    /**
     * Setting anyLocale during the load gives the main bundle localeId -1, so it answers in any
     * locale. Until setLocale succeeds, getPrimaryText and getSecondaryText return null.
     */
    public static boolean init( String name )
    {
        anyLocale = true;
        current = load( name );
        anyLocale = false;
        currentLocale = -1;
        
        if ( current != null ) {
            return true;
        } else {
            return false;
        } 
    } 

    public static boolean setLocale( int locale )
    {
        if ( ( locale >= 0 ) && ( locale <= 4 ) ) {
            currentLocale = locale;
            return true;
        } else {
            return false;
        } 
    } 

    public static int getLocale()
    {
        return currentLocale;
    } 

    public static String getPrimaryText()
    {
        if ( currentLocale < 0 ) {
            return null;
        } else {
            return current.getText( primaryIndexes[currentLocale] );
        } 
    } 

    public static String getTextAt( int locale )
    {
        // There is no locale check here; the main bundle's localeId of -1 lets getText answer for
        // any locale.
        return current.getText( primaryIndexes[locale] );
    } 

    public static String getSecondaryText()
    {
        if ( currentLocale < 0 ) {
            return null;
        } else {
            return current.getText( secondaryIndexes[currentLocale] );
        } 
    } 

    public final String getText( int index )
    {
        // A bundle loaded for one locale stops answering once setLocale moves to another.
        if ( ( localeId >= 0 ) && ( currentLocale != localeId ) ) {
            return "wrong locale";
        } 

        if ( ( index < 0 ) || ( index > offsets.length - 1 ) ) {
            return "no text";
        } 
        
        // Each entry packs the start offset in the high 16 bits and the length in the low 16 bits
        int length;
        
        // An entry of 0x00100005 gives a start of 16 and a length of 5, so the result is
        // characters 16 to 20. A length of 0 gives "no text".
        if ( ( length = offsets[index] & 0x0000FFFF ) > 0 ) {
            return strings.substring( ( offsets[index] >> 16 ) & 0x0000FFFF, ( ( offsets[index] >> 16 ) & 0x0000FFFF ) + length );
        } else {
            return "no text";
        } 
    } 

    private boolean loadBundle( String name )
    {
        StringBuffer buffer = null;
        byte[] indexData = null;
        byte[] data = null;
        StringBuffer nameBuffer = new StringBuffer();
        
        // Before the main bundle exists, the name is used as it is. Afterwards, an underscore and
        // the current locale's secondary text are appended, so each locale reads its own files.
        if ( current == null ) {
            nameBuffer.append( name );
        } else {
            nameBuffer.append( name ).append( "_" ).append( current.getText( secondaryIndexes[currentLocale] ) );
        } 

        baseName = nameBuffer.toString();
        
        if ( ( data = readResource( new StringBuffer().append( baseName ).append( "_c.bin" ).toString() ) ) == null || (data.length < 4) ) {
            return false;
        } 
        
        int n;
        buffer = new StringBuffer( data.length );
        
        // Each byte becomes one char from 0 to 255, so the character file holds one byte per
        // character.
        for ( int i = 0; i < data.length; ++i ) {
            if ( (n = data[i]) < 0 ) {
                n = 256 + n;
            } 
            
            buffer.append( (char) n );
        } 
        
        strings = buffer.toString();
        
        if ( ( ( indexData = readResource( new StringBuffer().append( nameBuffer.toString() ).append( "_i.bin" ).toString() ) ) == null ) || ( indexData.length < 4 ) ) {
            return false;
        } 
        
        offsets = new int[(n = indexData.length / 4)];
        
        for ( int i = 0; i < n; ++i ) {
            // Each entry takes four bytes, most significant first. Bytes left over past a multiple
            // of 4 are ignored.
            offsets[i] = (indexData[(i * 4) + 0] & 0x000000FF) << 24;
            offsets[i] |= (indexData[(i * 4) + 1] & 0x000000FF) << 16;
            offsets[i] |= (indexData[(i * 4) + 2] & 0x000000FF) << 8;
            offsets[i] |= (indexData[(i * 4) + 3] & 0x000000FF);
        } 
        
        if ( anyLocale ) {
            localeId = -1;
        } else {
            localeId = currentLocale;
        } 

        return true;
    } 

    private byte[] readResource( String path )
    {
        byte[] result = null;

        InputStream stream;
        
        // A missing resource gives null, which loadBundle treats as a failed load.
        if ( ( stream = getClass().getResourceAsStream( path ) ) == null ) {
            return null;
        } 

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            int read;
            while ( (read = stream.read()) >= 0  ) {
                output.write( read );
            } 
            
            // The result stays null if reading throws, so the caller sees the same failure as for
            // a missing file.
            result = output.toByteArray();
        } catch ( Exception e ) {
            // a read failure yields null
        } finally {
            try {
                if ( stream != null ) {
                    stream.close();
                }

                output.close();
            } catch ( Exception e ) {
                e.printStackTrace();
            } 
        } 
        
        return result;
    } 

    static 
    {
        primaryIndexes = new int[]{ 0, 3, 6, 9, 12 };
        secondaryIndexes = new int[]{ 2, 5, 8, 11, 14 };
    } 
}
