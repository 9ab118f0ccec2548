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

        String s = GHero.app.getAppProperty(prop);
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



    public static String parseUTF(String str)
    {
        if (str.indexOf("\\u") >= 0)
        {
            StringBuffer buf = new StringBuffer(str);
            char[] code = new char[4];

            int i = 0;

            do
            {
                if (buf.charAt(i++) == '\\')
                {
                    if (buf.charAt(i) != 'u')
                    {
                        continue;
                    }
                    buf.getChars(i + 1, i + 5, code, 0);
                    buf.setCharAt(i - 1, (char)Integer.parseInt(new String(code), 16));

                    buf.delete(i, i + 5);
                }
            }
            while (i < buf.length());

            String ret = buf.toString();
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
        String token = "";
        char ch = '\u0000';
        String[] backup = null;
        String[] tokens = null;
        for (int i = 0; i < jmax; i++)
        {
            boolean endOfToken = false;

            if (i < imax)
            {
                ch = strArg.charAt(i);
                if ((ch == '\r') || (ch == '\n') || (ch == sDelimeter))
                    endOfToken = true;
            }
            else
            {
                endOfToken = true;
            }

            if (ch == '/')
            {
                boolean inComment = false;
                boolean hadComment = false;

                if ((i < imax - 1) && (strArg.charAt(i + 1) == '/'))
                {
                    inComment = true;
                }
                hadComment = inComment;
                while (inComment)
                {
                    if (++i < imax)
                    {
                        ch = strArg.charAt(i);
                        if ((ch == '\r') || (ch == '\n'))
                        {
                            inComment = false;
                        }
                    }
                    else {
                        if (i <= imax - 1) continue;
                        inComment = false;
                    }
                }

                if (hadComment) {
                    endOfToken = true; // the line break (or the end) after the comment ends the token
                }
            }

            if (endOfToken)
            {
                token = token.trim();
                if (token.length() > 0)
                {
                    j++;
                    if (tokens != null)
                    {
                        backup = new String[tokens.length];
                        System.arraycopy(tokens, 0, backup, 0,tokens.length);
                    }
                    tokens = new String[j];
                    if (backup != null)
                        System.arraycopy(backup, 0, tokens, 0,backup.length);
                    tokens[(j-1)] = token;
                    token = "";
                }
            }
            else if ((ch != 0) && (ch != '\t'))
            {
                token = token + ch;
            }
        }

        if (backup != null)
        {backup = null; System.gc(); }
        return tokens;
    }
}
