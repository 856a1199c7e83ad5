/*
 * Loads the game's texts lazily: the first get reads /strings.txt whole, splits it on newlines and
 * caches the lines for later calls. format fills placeholders in a text from an argument array,
 * and loadImage builds a resource path from its id.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The game's texts and images. Texts are the lines of the UTF-8 resource /strings.txt, where
 * line N holds text N. Image N is the resource /N.png.
 */
public final class StringTable
{
    
    private static String lines[];
    
    public static final String get(int id) {
        if(lines == null) lines = readLines("/strings.txt");
        // Ids start at 1, so id 1 is index 0; id 0 or one past the last line throws.
        return lines[id - 1];
    }
    
    /**
     * Puts args[n] in place of each {n}, for n from 0 to 9.
     */
    public static final String format(int id, String args[]) {
        String text = get(id);
        StringBuffer result = new StringBuffer();
        for(int i = 0; i < text.length(); i++) {
            int arg = -1;
            // A '{', one character and a '}' form a placeholder whose index is that character
            // minus '0', so "{2}" gives 2.
            if(text.charAt(i) == '{' && i + 2 < text.length() && text.charAt(i + 2) == '}') arg = text.charAt(i + 1) - 48;
            if(arg >= 0 && arg < args.length) {
                result.append(args[arg]);
                // Steps over the digit and the brace; the loop's i++ moves past the last.
                i += 2;
            } else {
                result.append(text.charAt(i));
            }
        }

        return result.toString();
    }
    
    public static final Image loadImage(int id) throws Exception {
        return Image.createImage((new StringBuffer()).append("/").append(id).append(".png").toString());
    }
    
    private static String[] readLines(String name) {
        String text;
        try {
            InputStream in = StringTable.class.getResourceAsStream(name);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            int count;
            while((count = in.read(buffer)) > 0) data.write(buffer, 0, count);
            in.close();
            text = new String(data.toByteArray(), "UTF-8");
        }
        catch(Exception _ex) {
            // Any read or decoding failure becomes an unchecked exception naming the resource.
            throw new RuntimeException(name);
        }
        // There is one line more than there are newlines, so a trailing '\n' yields an empty last
        // text.
        int count = 1;
        for(int i = 0; i < text.length(); i++)
            if(text.charAt(i) == '\n') count++;

        String result[] = new String[count];
        int start = 0;
        for(int i = 0; i < count; i++) {
            int end = text.indexOf('\n', start);
            if(end < 0) end = text.length();
            result[i] = text.substring(start, end);
            start = end + 1;
        }

        return result;
    }
}
