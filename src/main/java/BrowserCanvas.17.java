import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A canvas that maps device keys, forwards events to per-entry JavaVMs, and manages plugins stored
 * back to back in one storage region.
 */
class BrowserCanvas extends Canvas implements Runnable, CommandListener
{
    static Display display;
    static int mode;
    static ReaderMidlet midlet;
    
    static int[] settings = new int[155];
    static long[] timers = new long[10];
    
    static String[] messages = new String[32];
    static String[] strings;
    static String[] labels;
    
        static int[] fontSizes;
        static Image[] images;
        static Image background;
    static int[] sizes;
    static int[] offsets2;
    static String[] titles;
    static boolean paused = false;
    
            static boolean dirty;
        
            static int[] bookmarkTypes;
            static String[] entryUrls;
            
            static Object[][] entries = new Object[0][0];
            static int[] entryTypes = new int[0];
            
            static int[] counts;
            
            static int[] slotIndexes;
            
            byte[] pending2 = null; //data received while no VM is attached
            
            static PluginData[] plugins;
        
            /**
             * Holds Font size constants, indexed by the position getFont picks.
             */
            static final int[] fontFaces =
            {
                Font.SIZE_SMALL,
                Font.SIZE_MEDIUM,
                Font.SIZE_LARGE,
            };
    
    /**
     * Returns null if any write fails.
     */
    static byte[] serializePlugin(PluginData data)
    {
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(200);
            // Leading count byte: 18 tag/value pairs follow, tags 0 to 18 with 12 not used.
            writeByte(stream, 18);
            //tag followed by value
            writeByte(stream, 0);
            writeInt(stream, data.id);
            writeByte(stream, 1);
            writeInt(stream, data.jarSize);
            writeByte(stream, 2);
            writeString(stream, data.name);
            writeByte(stream, 3);
            writeString(stream, data.vendor);
            writeByte(stream, 4);
            writeString(stream, data.version);
            writeByte(stream, 5);
            writeInt(stream, data.dataSize);
            writeByte(stream, 6);
            writeByte(stream, data.permissions);
            writeByte(stream, 7);
            writeString(stream, data.requiredVersion);
            writeByte(stream, 8);
            writeString(stream, data.description);
            writeByte(stream, 9);
            writeString(stream, data.sourceUrl);
            writeByte(stream, 10);
            writeString(stream, data.category);
            writeByte(stream, 11);
            writeString(stream, data.author);
            writeByte(stream, 13);
            writeString(stream, data.homepage);
            writeByte(stream, 14);
            writeString(stream, data.copyright);
            writeByte(stream, 15);
            writeString(stream, data.license);
            writeByte(stream, 16);
            writeString(stream, data.contact);
            writeByte(stream, 17);
            writeString(stream, data.comment);
            writeByte(stream, 18);
            writeString(stream, data.language);
            byte[] bytes = stream.toByteArray();
            stream.close();
            return bytes;
        }
        catch (Throwable e)
        {
            return null;
        }
    }
    
    /**
     * Returns the permission bitmask, or -1 when parsing or registration fails.
     */
    int installPlugin(byte[] jar, String url, int position, int option)
    {
        try
        {
            PluginData data = parsePlugin(jar, true);
            if (data == null)
                return -1;
            return registerPlugin(data, url, jar, position, option);
        }
        catch (Throwable e)
        {
            return -1;
        }
    }
    
    int registerPlugin(PluginData data, String url, byte[] jar, int position, int option)
    {
        try
        {
            // The source URL comes from the caller; parsePlugin does not copy manifest key 9.
            data.sourceUrl = url;
            PluginData[] old = plugins;
            plugins = new PluginData[old.length + 1];
            System.arraycopy(old, 0, plugins, 0, old.length);
            plugins[plugins.length - 1] = data;
            loadPluginIcon(jar, plugins[old.length]);
            
            // Ids come from the counter in settings[129] and increase with each registration.
            data.id = settings[129]; //next plugin id
            settings[129]++;
            
            // Non-built-in plugins are packed in array order, so the new one starts after all
            // earlier ones. Built-in plugins take no storage.
            int offset = 0;
            for (int i = 0; i < plugins.length - 1; i++)
                if (!plugins[i].builtIn)
                    offset += plugins[i].jarSize + plugins[i].dataSize;
            
            setPluginPosition(data.id, position);
            if (!data.builtIn)
            {
                // The list is saved before the jar is written, so a failed save returns -1 with
                // storage untouched.
                if (!savePluginList(true))
                {
                    onSaveFailed();
                    showDialog(strings[545], -1);
                    return -1;
                }
                //plugin storage area starts at 165260: jar followed by its data block
                writeStorage(165260 + offset, jar);
                writeStorage(165260 + offset + jar.length, new byte[data.dataSize]);
                commitStorage();
            }
            // Returns the permission bitmask, or -1 on any failure.
            return data.permissions;
        }
        catch (Throwable e)
        {
            return -1;
        }
    }
    
    /**
     * Returns null after showing a dialog when the manifest is missing, a required key is absent,
     * the data size is bad, the version is refused or space runs out.
     */
    PluginData parsePlugin(byte[] jar, boolean checkSpace)
    {
        byte[] manifest = JavaVM.readJarEntry(jar, strings[404]);
        if (manifest == null)
        {
            showDialog(strings[405], -1);
            return null;
        }
        
        //key=value lines
        String text = new String(manifest);
        String[] values = new String[16];
        int end;
        for (int start = 0; start < text.length(); start = end + 1)
        {
            end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String line = text.substring(start, end);
            // Stripping the trailing CR lets CRLF manifests parse like LF ones.
            if (line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            int eq = line.indexOf('=');
            // Lines without '=' or with an empty key are ignored. A repeated key keeps its last
            // value.
            if (eq > 0)
            {
                String key = line.substring(0, eq);
                String value = line.substring(eq + 1);
                // The value is cut at the first NUL character, unless that NUL is the first
                // character.
                if (value.indexOf(0) > 0)
                    value = value.substring(0, value.indexOf(0));
                // Keys are matched against sixteen names starting at strings[406]; the matching
                // position k decides the field.
                for (int k = 0; k < 16; k++)
                    if (key.equals(strings[406 + k]))
                    {
                        values[k] = value;
                        break;
                    }
            }
        }
        
        int dataSize = 0;
        int permissions = 0;
        for (int k = 0; k < values.length; k++)
        {
            if (k == 3 && values[k] != null)
            {
                try
                {
                    dataSize = Integer.parseInt(values[k]);
                }
                catch (Throwable e)
                {
                    showDialog(strings[425] + ":" + values[k], -1);
                    return null;
                }
            }
            else if (values[k] == null)
            {
                // Keys 0 to 5 are required. Key 3 is also parsed as the data size, and key 4 as
                // the permission flags.
                if (k <= 5) //required keys
                {
                    showDialog(strings[422 + k], -1);
                    return null;
                }
                values[k] = "";
            }
            else if (k == 4)
            {
                // Each of four names from strings[428] found anywhere in the value sets one bit,
                // so the mask runs from 0 to 15.
                for (int bit = 0; bit < 4; bit++)
                    if (values[k].indexOf(strings[428 + bit]) >= 0)
                        permissions |= 1 << bit;
            }
        }
        if (dataSize < 0)
        {
            showDialog(strings[424], -1);
            return null;
        }
        
        // A value equal to strings[444], or one whose first character is '2' or above, only
        // produces a notice and is accepted.
        if (!values[5].equals(strings[444]) && values[5].charAt(0) < '2')
        {
            boolean unsupported = false;
            String required = values[5];
            // Only five-character values with the strings[445] prefix are checked, reading digits
            // at positions 0, 2 and 4 (48 is '0'). "1.0.9" gives 109 and passes; "1.1.0" gives 110
            // and is refused.
            if (required.startsWith(strings[445]) && required.length() == 5)
            {
                //"x.y.z" as xyz
                if ((required.charAt(0) - 48) * 100 + (required.charAt(2) - 48) * 10 + (required.charAt(4) - 48) > 109)
                    unsupported = true;
            }
            else
                unsupported = true;
            if (unsupported)
            {
                // Choosing the first option opens the update page. The plugin is refused either
                // way.
                if (showDialog(strings[440], 0) == 0)
                    openUrl("http://update.example/", false);
                return null;
            }
        }
        else
            showDialog(strings[439], -1);
        
        int used = 0;
        for (int k = 0; k < plugins.length; k++)
            if (!plugins[k].builtIn)
                used += plugins[k].jarSize + plugins[k].dataSize;
        boolean builtIn = false;
        // All stored jars and data blocks together must stay below 204800 bytes. For example,
        // 200000 used plus a 4000-byte jar and 800 bytes of data reaches 204800 and is refused.
        if (checkSpace && used + jar.length + dataSize >= 204800)
        {
            showDialog(strings[441], -1);
            return null;
        }
        
        PluginData data = new PluginData();
        data.jarSize = jar.length;
        data.name = values[0];
        data.vendor = values[1];
        data.version = values[2];
        data.dataSize = dataSize;
        data.permissions = permissions;
        data.requiredVersion = values[5];
        data.description = values[6];
        data.category = values[7];
        data.author = values[8];
        data.homepage = values[10];
        data.copyright = values[11];
        data.license = values[12];
        data.contact = values[13];
        data.comment = values[14];
        data.language = values[15];
        data.builtIn = builtIn;
        loadPluginIcon(jar, data);
        return data;
    }
    
    void removePlugin(int id)
    {
        int index = -1;
        for (int i = 0; i < plugins.length; i++)
            if (plugins[i].id == id)
            {
                index = i;
                break;
            }
        if (index < 0)
            return;
        
        // settings[79] holds a plugin id and is reset so it no longer names the removed plugin.
        if (id == settings[79])
            settings[79] = 0;
        
        PluginData data = null;
        for (int i = 0; i < plugins.length; i++)
            if (plugins[i].id == id)
            {
                data = plugins[i];
                break;
            }
        if (data != null)
        {
            if (!data.builtIn)
            {
                int offset = 0;
                for (int i = 0; i < index; i++)
                    if (!plugins[i].builtIn)
                        offset += plugins[i].jarSize + plugins[i].dataSize;
                int size = plugins[index].jarSize + plugins[index].dataSize;
                //shift the following plugins down
                writeStorage(165260 + offset, readStorage(165260 + offset + size, 204800 - offset - size));
            }
            PluginData[] old = plugins;
            plugins = new PluginData[old.length - 1];
            // Array order is kept because storage offsets are derived from array position.
            System.arraycopy(old, 0, plugins, 0, index);
            System.arraycopy(old, index + 1, plugins, index, plugins.length - index);
            savePluginList(true);
            commitStorage();
            // Running VMs are re-pointed because later plugins' data blocks moved.
            refreshVms();
        }
    }
    
    boolean updatePlugin(int id, int progress)
    {
        int index = -1;
        PluginData data = null;
        for (int i = 0; i < plugins.length; i++)
            if (plugins[i].id == id)
            {
                data = plugins[i];
                index = i;
                break;
            }
        
        // A negative progress means a single interactive update. Otherwise progress is the
        // position in a batch over all plugins.
        if (progress < 0)
            setMessage(strings[459]);
        else
            setMessage(strings[462] + progress + "/" + plugins.length + ")");
        
        try
        {
            byte[] jar = fetchData(12, data.sourceUrl, null, null);
            if (jar != null)
            {
                // Space is not checked in parsePlugin here because the old copy's bytes get
                // replaced; the check happens below once sizes are known.
                PluginData newData = parsePlugin(jar, false);
                if (newData != null)
                {
                    int answer = 1;
                    if (progress >= 0)
                    {
                        // Batch mode accepts only a strictly greater version, compared with
                        // String.compareTo character by character, so "1.9" ranks above "1.10".
                        if (newData.version.compareTo(data.version) > 0)
                            answer = 0;
                    }
                    else
                        answer = showDialog(strings[546] + newData.version + strings[547] + data.version, 0);
                    
                    if (answer == 0)
                    {
                        setMessage("Writing jiglet...");
                        newData.id = data.id;
                        newData.sourceUrl = data.sourceUrl;
                        if (!data.builtIn)
                        {
                            int offset = 0;
                            for (int i = 0; i < index; i++)
                                if (!plugins[i].builtIn)
                                    offset += plugins[i].jarSize + plugins[i].dataSize;
                            int dataOffset = offset + data.jarSize;
                            byte[] oldData = readStorage(165260 + offset + data.jarSize, data.dataSize);
                            
                            //keep the larger data block
                            int size = newData.dataSize;
                            if (size < data.dataSize)
                                size = data.dataSize;
                            newData.dataSize = size;
                            byte[] newDataBytes = new byte[size];
                            System.arraycopy(oldData, 0, newDataBytes, 0, oldData.length);
                            
                            // Positive when the new jar plus data is smaller than the old. A
                            // negative value means everything after this plugin must move toward
                            // the end of the region by that many bytes.
                            int shrink = data.jarSize + data.dataSize - newData.jarSize - newData.dataSize;
                            int tailOffset = dataOffset + data.dataSize;
                            byte[] tail = readStorage(165260 + tailOffset, 204800 - tailOffset);
                            // When the plugin grows, the tail is cut by the growth so the rewrite
                            // still ends inside the region. For example, old 1000+200 and new
                            // 1300+200 give shrink -300, so 300 bytes are dropped from the tail's
                            // end.
                            if (shrink < 0)
                            {
                                byte[] cut = new byte[tail.length + shrink];
                                System.arraycopy(tail, 0, cut, 0, cut.length);
                                tail = cut;
                                int total = newData.jarSize + newData.dataSize;
                                for (int i = 0; i < plugins.length; i++)
                                    if (i != index && !plugins[i].builtIn)
                                        total += plugins[i].jarSize + plugins[i].dataSize;
                                if (total >= 204800)
                                {
                                    showDialog(strings[441], -1);
                                    return false;
                                }
                            }
                            
                            plugins[index] = newData;
                            loadPluginIcon(jar, plugins[index]);
                            // The list is saved before any storage is rewritten. A failed save
                            // leaves the stored bytes as they were, and the old entry is put back.
                            if (!savePluginList(true))
                            {
                                onSaveFailed();
                                showDialog(strings[545], -1);
                                plugins[index] = data;
                                return false;
                            }
                            settings[114]++;
                            writeStorage(165260 + offset, jar);
                            writeStorage(165260 + offset + jar.length, newDataBytes);
                            writeStorage(165260 + offset + newData.jarSize + newData.dataSize, tail);
                            commitStorage();
                            refreshVms();
                        }
                        if (progress < 0)
                        {
                            showDialog(strings[548], -1);
                            return true;
                        }
                        messages[20] = messages[20] + "\n" + newData.name;
                    }
                    return true;
                }
                return true;
            }
            // Only the interactive mode reports a failed download; batch mode moves on without a
            // dialog.
            if (progress < 0)
                throw new Exception();
            return true;
        }
        catch (Throwable e)
        {
            if (progress < 0)
                showDialog(strings[549], -1);
            return true;
        }
    }
    
    void loadPluginIcon(byte[] jar, PluginData data)
    {
        try
        {
            byte[] icon = JavaVM.readJarEntry(jar, "icon.gif");
            if (icon != null)
            {
                data.icon = Image.createImage(icon, 0, icon.length);
                data.iconData = icon;
                return;
            }
        }
        catch (Throwable e) { }
        // A missing or undecodable icon falls back to images[13] with an empty byte array.
        data.icon = images[13];
        data.iconData = new byte[0];
    }
    
    //refresh all vm
    void refreshVms()
    {
        for (int u = 0; u < entries.length; u++)
        {
            Object[] entry = entries[u];
            // Type 1 entries keep their working entry at index 20, and index 3 of that entry holds
            // the VM.
            if (entryTypes[u] == 1)
                entry = (Object[])entries[u][20];
        
            if (entry == null)
                continue;
            
            JavaVM jvm = (JavaVM) entry[3];
            if (jvm == null)
                continue;
                
            if (jvm == null || jvm.pluginData.builtIn)
                continue;
            for (int i = 0; i < plugins.length; i++)
                if (plugins[i].builtIn == false && jvm != null && plugins[i].id == jvm.pluginData.id)
                {
                    int offset = 165260; //plugin storage start
                    for (int z = 0; z < i; z++)
                        if (plugins[z].builtIn == false)
                            offset += plugins[z].jarSize + plugins[z].dataSize;
                    
                    // The VM's data window is the block right after its jar in storage.
                    jvm.setDataWindow(offset + plugins[i].jarSize, plugins[i].dataSize);
                    break;
                }
        }
    }
    
    void setPendingData(int i, byte[] data)
    {
        Object[] entry = entries[i];
        if (entryTypes[i] == 1)
            entry = (Object[])entries[i][20];
        
        // Only one payload is held while no VM is attached; a later one replaces it.
        if (entry[3] == null)
            pending2 = data; //pending jvm
        else
        {
            ((JavaVM)entry[3]).responseBytes = data;
            recordEvent(0x00050000, i);
        }
    }
    
    
    
    void recordEvent(int keyCode, int i)
    {
        try
        {
            Object[] entry = entries[i];
            if (entryTypes[i] == 1)
                entry = (Object[])entries[i][20];
            
            if (entry == null)
                return;
            
            // With settings[72] positive, event 0x00020000 sets settings[130] to 3 and asks the VM
            // to yield, but only when this entry's info[0] equals settings[79].
            if (keyCode == 0x00020000 && settings[72] > 0)
            {
                JavaVM jvm = (JavaVM) entry[3];
                int[] info = (int[]) entry[1];
                
                if (jvm != null && settings[79] == info[0])
                {
                    settings[130] = 3;
                    jvm.yieldRequested = true;
                }
            }
            
            int[] info = (int[]) entry[1];
            String[] keys = (String[]) entry[2];
            int[] events = ((int[]) entry[9]);
            
            // Events 0x00030000 and 0x00040000 cancel each other: recording one blanks any queued
            // other to -1.
            int other = -1;
            if (keyCode == 0x00030000)
                other = 0x00040000;
            else if (keyCode == 0x00040000)
                other = 0x00030000;

            for (int u = 0; u < events.length; u++)
                if (events[u] == other)
                    events[u] = -1;
            
            // entry[9] is a ring buffer with write index info[7]. With 8 slots, index 7 wraps to
            // 0.
            events[info[7]] = keyCode;
            info[7] = (info[7] + 1) % events.length; //cycle
        }
        catch (Throwable e) { }
    }
    
    void flush()
    {
        flushState();
    }
    
    //----------------------------------------
    //new utils
    static boolean isPrintable(char ch)
    {
        if (ch >= 0x20 && ch <= 0x7e) //ascii
            return true;
        // This is the half-width katakana block, U+FF61 to U+FF9F.
        if (ch >= 0xff61 && ch <= 0xff9f) //katakana
            return true;
        
        return false;
    }
    
    void openUrl(String path, boolean navMenu)
    {
        String url = resolveUrl(path);
        flushState();
        try
        {
            ((MIDlet) midlet).platformRequest(url);
        }
        catch (Throwable e) { }
    }
    
    static Font getFont(int size)
    {
        int closest = 0;
        // Picks the last entry not above size, so fontSizes is expected ascending and at most
        // three long. With {10,14,18}, size 15 gives SIZE_MEDIUM; anything below the first entry
        // gives index 0.
        for (int i = 0; i < fontSizes.length; i++)
            if (fontSizes[i] <= size)
                closest = i;
        return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, fontFaces[closest]);
    }

    void loadStrings(String locale, boolean forceLoad)
    {
        // Any read failure is swallowed, leaving strings partly filled and menus not rebuilt.
        try
        {
            String langCode = "";
            if (locale == null)
            {
                if (settings[60] == 1)
                    langCode = "_eng";
                else if (settings[60] == 2)
                    langCode = "_prt";
            }
            langCode = "_eng";
            
            setMessage("Loading...");
            
            InputStream is = getClass().getResourceAsStream("/string" + langCode + ".dat");
            
                strings = new String[654];
            
            //each string is a length byte followed by its bytes
            int s = 0;
            while (s < strings.length)
            {                
                // A length byte allows 0 to 255 bytes per string. Exactly 654 strings are read,
                // decoded with the platform default encoding.
                byte[] buffer2 = new byte[is.read()];
                is.read(buffer2);
                
                strings[s] = new String(buffer2);
                
                s++;
            }
            
            is.close();
            is = null;
            
            // forceLoad skips rebuilding the menus.
            if (!forceLoad)
                buildMenus();
            
            return;
        }
        catch (Throwable e)
        {
        }
    }
    
    //----------------------------------------
    int mapKey(int keyCode)
    {
        // Name-based mapping is tried only when the code is not already its own game action.
        int keyAction = getGameAction(keyCode);
        
        if (keyAction != keyCode)
        {
            String nName = getKeyName(keyCode);
            if (nName != null)
            {
                String lName = nName.toLowerCase();
                // Jog keys record their direction in settings[153] and still go through the checks
                // below.
                if (lName.indexOf("jog") >= 0) //jog
                {
                    if (lName.indexOf("up") >= 0) //up
                        settings[153] = Canvas.UP;
                    else if (lName.indexOf("down") >= 0) //down
                        settings[153] = Canvas.DOWN;
                }
                
                if (lName.indexOf("soft") != -1)
                {
                    // Soft keys become the values 65534 (left) and 65535 (right).
                    if (lName.charAt(lName.length() - 1) == '1' || lName.startsWith("left"))
                        return 65534; //left soft k
                    if (lName.charAt(lName.length() - 1) == '2' || lName.startsWith("right") || lName.charAt(lName.length() - 1) == '4')
                        return 65535; //right soft k
                }
                
                if (lName.equals("clear") || lName.equals("back"))
                    return 0;
                if (lName.equals("select") || lName.equals("ok") || lName.equals("send") || lName.equals("fire") || lName.equals("navi-center") || lName.equals("start") || lName.equals("enter"))
                    return Canvas.FIRE;
                if (lName.equals("up") || lName.equals("navi-up") || lName.equals("up arrow"))
                    return Canvas.UP;
                if (lName.equals("down") || lName.equals("navi-down") || lName.equals("down arrow"))
                    return Canvas.DOWN;
                if (lName.equals("left") || lName.equals("navi-left") || lName.equals("left arrow") || lName.equals("sideup"))
                    return Canvas.LEFT;
                if (lName.equals("right") || lName.equals("navi-right") || lName.equals("right arrow") || lName.equals("sidedown"))
                    return Canvas.RIGHT;
            }
            
            // These raw codes are also treated as soft keys when the key name did not decide.
            if (keyCode == -6 || keyCode == -21 || keyCode == 21 || keyCode == 'A' || keyCode == 'B' || keyCode == 'i' || keyCode == -202 || keyCode == 'q' || keyCode == 0x0000e001)
                return 65534; //left soft k
            if (keyCode == -7 || keyCode == -22 || keyCode == 22 || keyCode == 'C' || keyCode == 'D' || keyCode == 'j' || keyCode == -203 || keyCode == 'p' || keyCode == 0x0000e002)
                return 65535; //right soft k
            
            // Remaining negative codes are replaced by their game action; non-negative ones pass
            // through unchanged.
            if (keyCode < 0)
                keyCode = keyAction;
        }

        return keyCode;
    }
    
        long lastKeyTime = 0;
        
    public void keyPressed(int keyCode)
    {
        keyCode = mapKey(keyCode);
        
        if (keyCode == 0)
        {
            // The back key (0) is debounced: repeats within 300 ms are dropped.
            if (System.currentTimeMillis() - lastKeyTime < 1000 * 3 / 10)
                return;
            lastKeyTime = System.currentTimeMillis();
        }
        
        if (keyCode == 65534 || keyCode == 65535)
        {
            Object[] entry = null;
            // settings[18] selects the current entry; an out-of-range index means there is no VM
            // target.
            if (settings[18] < entries.length)
            {
                if (entryTypes[settings[18]] == 1)
                    entry = (Object[])entries[settings[18]][20];
                else
                    entry = entries[settings[18]];
            }
            // With a VM target and settings[20] positive, left soft sets settings[130] to 1 and
            // asks the VM to yield, and right soft is sent as VM key 22.
            if (entry != null && settings[20] > 0)
            {
                JavaVM jvm = (JavaVM) entry[3];
                
                if (keyCode == 65534)
                {
                    settings[130] = 1;
                    jvm.yieldRequested = true;
                }
                else
                {
                    settings[12] = 22;
                    settings[13] = settings[12];
                    settings[14] = -1;
                }
            }
            else if (keyCode == 65534)
            {
                settings[12] = 65534;
                settings[13] = 65534;
                settings[14] = -1;
            }
            else
            {
                settings[12] = 65535;
                settings[13] = 65535;
                settings[14] = -1;
            }
            
            return;
        }
        
        Object[] entry = null;
        if (settings[18] < entries.length)
        {
            if (entryTypes[settings[18]] == 1)
                entry = (Object[])entries[settings[18]][20];
            else
                entry = entries[settings[18]];
        }
        // VM numbering: digits 0 to 9, star 10, pound 11, the four configured directions 16 to 19,
        // fire 20, back 24. Anything else becomes -1 and sets no mode bit.
        if (entry != null && settings[20] > 0)
        {
            //translate to the VM's key numbers
            if (keyCode == settings[112])
                keyCode = 16;
            else if (keyCode == settings[109])
                keyCode = 17;
            else if (keyCode == settings[111])
                keyCode = 18;
            else if (keyCode == settings[110])
                keyCode = 19;
            else
            switch (keyCode)
            {
                case 0:
                    keyCode = 24; break;
                case Canvas.FIRE:
                    keyCode = 20; break;
                case Canvas.KEY_POUND: 
                    keyCode = 11; break;
                case Canvas.KEY_STAR: 
                    keyCode = 10; break;
                case Canvas.KEY_NUM0:  
                    keyCode = 0; break;
                case Canvas.KEY_NUM1: 
                    keyCode = 1; break;
                case Canvas.KEY_NUM2: 
                    keyCode = 2; break;
                case Canvas.KEY_NUM3: 
                    keyCode = 3; break;
                case Canvas.KEY_NUM4: 
                    keyCode = 4; break;
                case Canvas.KEY_NUM5: 
                    keyCode = 5; break;
                case Canvas.KEY_NUM6: 
                    keyCode = 6; break;
                case Canvas.KEY_NUM7: 
                    keyCode = 7; break;
                case Canvas.KEY_NUM8: 
                    keyCode = 8; break;
                case Canvas.KEY_NUM9: 
                    keyCode = 9; break;
                default:
                    keyCode = -1;
            }
        }
        else
        {
                //opposite directions release each other
                if (keyCode == settings[111])
                    mode &= (1 << settings[112]) ^ 0x7fffffff;
                if (keyCode == settings[112])
                    mode &= (1 << settings[111]) ^ 0x7fffffff;
                if (keyCode == settings[109])
                    mode &= (1 << settings[110]) ^ 0x7fffffff;
                if (keyCode == settings[110])
                    mode &= (1 << settings[109]) ^ 0x7fffffff;
        }
        
        timers[3] = System.currentTimeMillis();
        settings[12] = keyCode;
        settings[13] = keyCode;
        settings[14] = -1;
        
        // mode keeps one bit per held key. Java uses only the low five bits of the shift count, so
        // a raw code of 48 sets bit 16.
        if (keyCode >= 0)
            mode |= 1 << keyCode;
    }
    
}
