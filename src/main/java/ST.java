import javax.microedition.midlet.MIDlet;

public final class ST
{

    public static int FRET_LINE_COLOUR = 0x404040;
    public static int FRET_BAR_COLOUR = 0x606060;

    public static boolean HAS_BUY_LINK_MENU = false;
    public static boolean HAS_BUY_LINK_EXIT = false;
    public static String MORE_GAMES = "More Games";
    public static String  MORE_GAMES_URL = null;
    
    public static final String GAME_PATH                    = "/";  
    public static final String[] CHARACTERS = new String[]
    {
        "judy",
        "axel"
    };
    
    public static final String FILE_GUI_GENERIC = "bg_generic";
    public static final String FILE_GUI_MAIN = "bg_main";
    
    public static final String JAD_UPDATE_URL = "Update-URL";
    public static final String JAD_UPDATE_FILE = "Update-File";
    
    public static final String DISABLE_FEEDBACK = "Disable-Feedback";

    public static boolean USE_CANVAS_NOTIFY = true;
    
    public static boolean INFO_ON_MAIN_MENU = false;


    public ST()
    {

    }


    public static boolean appPropertyBool(String prop)
    {
        if (GHero.app == null) return false;

        return (GHero.app.getJadPropertyBool(prop));
    }

    public static String appProperty(String prop)
    {
        if (GHero.app == null) return null;

        return (GHero.app.getJadProperty(prop));
    }

    public static String appProperty(String prop1, String prop2)
    {
        if (GHero.app == null) return null;

        return (GHero.app.getJadProperty(prop1) + GHero.app.getJadProperty(prop2));
    }

    public static int appPropertyInt(String prop)
    {
        if (GHero.app == null) return 0;

        String s = ((MIDlet)GHero.app).getAppProperty(prop);
        if (s != null)
        {
            return Integer.parseInt(s);
        }
        else
        {
            return 0;
        }
    }

    public static boolean jadPropertyExists(String prop)
    {
        if (GHero.app == null) return false;

        return (GHero.app.jadPropertyExists(prop));
    }



    public static String parseUTF(String paramString)
    {
        if (paramString.indexOf("\\u") >= 0)
        {
            StringBuffer localStringBuffer = new StringBuffer(paramString);
            char[] arrayOfChar = new char[4];

            int i =     0;

            do
            {
                if (localStringBuffer.charAt(i++) == '\\')
                {
                    if (localStringBuffer.charAt(i) != 'u')
                    {
                        continue;
                    }
                    localStringBuffer.getChars(i + 1, i + 5, arrayOfChar, 0);
                    localStringBuffer.setCharAt(i - 1, (char)Integer.parseInt(new String(arrayOfChar), 16));

                    localStringBuffer.delete(i, i + 5);
                }
            }
            while (i < localStringBuffer.length());

            String ret = localStringBuffer.toString();
            if (ret != null && ret.length() > 16)
            {
                ret = ret.substring(0,16);
            }

            return ret;
        }
        return null;
    }

    public static String[] split(String strArg, String sDelimeter)
    {
        if (sDelimeter != null)
        {
            return split(strArg, sDelimeter.charAt(0));
        }
        return null;
    }

    // Splits on the delimiter and line breaks, skipping "//" comments up to the end of the line
    public static String[] split(String strArg, char sDelimeter)
    {
        if (strArg == null) return null;

        strArg = strArg.trim();
        int imax = strArg.length();
        int jmax = imax+1;

        if (imax == 0) return null;
        if (strArg.indexOf(sDelimeter) == -1 && strArg.indexOf('\n') == -1 && strArg.indexOf('\r') == -1) return null;

        int j = 0;
        String str2 = "";
        char ch = '\u0000';
        String[] arrayOfString = (String[])null;
        String[] arrayOfString2 = (String[])null;
        for (int i = 0; i < jmax; i++)
        {
            boolean bool = false;

            if (i < imax)
            {
                ch = strArg.charAt(i);
                if ((ch == '\r') || (ch == '\n') || (ch == sDelimeter))
                    bool = true;
            }
            else
            {
                bool = true;
            }

            if (ch == '/')
            {
                boolean bool2 = false;
                boolean bool3 = false;

                if ((i < imax - 1) && (strArg.charAt(i + 1) == '/'))
                {
                    bool2 = true;
                }
                bool3 = bool2;
                while (bool2)
                {
                    if (++i < imax)
                    {
                        ch = strArg.charAt(i);
                        if ((ch == '\r') || (ch == '\n'))
                        {
                            bool2 = false;
                        }
                    }
                    else {
                        if (i <= imax - 1) continue;
                        bool2 = false;
                    }
                }

                if (bool3) {
                    bool = true; // the line break (or the end) after the comment ends the token
                }
            }

            if (bool == true)
            {
                str2 = str2.trim();
                if (str2.length() > 0)
                {
                    j++;
                    if (arrayOfString2 != null)
                    {
                        arrayOfString = new String[arrayOfString2.length];
                        System.arraycopy(arrayOfString2, 0, arrayOfString, 0,arrayOfString2.length);
                    }
                    arrayOfString2 = new String[j];
                    if (arrayOfString != null)
                        System.arraycopy(arrayOfString, 0, arrayOfString2, 0,arrayOfString.length);
                    arrayOfString2[(j-1)] = str2;
                    str2 = "";
                }
            }
            else if ((ch != 0) && (ch != '\t'))
            {
                str2 = str2 + ch;
            }
        }

        if (arrayOfString != null)
        {arrayOfString = null; System.gc(); }
        return arrayOfString2;
    }
}
