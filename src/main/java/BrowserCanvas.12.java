import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BrowserCanvas extends Canvas implements CommandListener, Runnable {
      static Display display;

  static Image background;
  static Image images[];
  static String names[];
  static String names2[];
  static int codes[];
  int itemCounts[];
  static int offsets[];
  static Font font;

  static Object entries[][] = new Object[0][];
  static int entryTypes[] = new int[0];
  byte pending2[] = null;
  static String strings[];
  static String labels[];
  static int mode;
  static boolean paused = false;
  
  static ReaderMidlet midlet;
  static String hints[];
  static String captions[];
  static String messages[] = new String[32];
  static int settings[] = new int[155];
  static long timers[] = new long[10];

  static PluginData plugins[];

  static int bookmarkTypes[];
  static int bookmarkPositions[];
  static int bookmarkSizes[];
  static String bookmarkTitles[];
  static long entryTimes[];
  static String entryUrls[];
  static int counts[], counts2[];
  static int entryGroups[], entryFlags[];
  
  static Class activityClass;

  static void saveState2() {
    // The condition never goes false, so the loop repeats until the state fits and is written, or
    // until an exception ends it silently without saving.
    while (counts2.length >= 0) {
    int i = 0, end = 0;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream(51200);
      writeLong(out, timers[7]);
      writeU16(out, bookmarkTypes.length);
      for (i = 0; i < bookmarkTypes.length; i++) {
        writeInt(out, bookmarkPositions[i]);
        writeU8(out, bookmarkTypes[i]);
        writeU8(out, bookmarkSizes[i]);
        writeString(out, bookmarkTitles[i]);
        writeLong(out, entryTimes[i]);
        writeString(out, entryUrls[i]);
      }
      writeU16(out, counts2.length);
      for (i = 0; i < counts2.length; i++) {
        writeInt(out, counts2[i]);
        writeU8(out, counts[i]);
        writeInt(out, entryGroups[i]);
        writeInt(out, entryFlags[i]);
        writeString(out, hints[i]);
        writeString(out, captions[i]);
        // The entry that crossed the limit is already in the buffer but is not counted in end.
        // With 300 entries and the limit first passed at i=250, end is 249 and 51 entries are
        // dropped before retrying.
        if (out.size() > 51200) break;
        end = i;
      }
      byte data[] = out.toByteArray();
      out.close();
      out = null;
      // Only a buffer under 51200 bytes is stored in record 82920. Anything larger goes on to
      // trimming and another pass.
      if (data.length < 51200) {
        writeRecordBytes(82920, data);
        return;
      }
      // too large: drop entries from the fullest groups and try again
      removeEntries(counts2.length-end);
    } catch (Throwable ex) { return; }
    }
  }

  /**
   * Drops count entries, one at a time, from whichever bookmark currently holds the most. Ties go
   * to the lowest bookmark index. Entries are chosen by id, so the ids picked should each match
   * exactly one row.
   */
  static void removeEntries(int count) {
    int urls3[] = new int[count];
    int counts[] = new int[bookmarkPositions.length];
    for (int i = 0; i < entryGroups.length; i++) for (int j = 0; j < bookmarkPositions.length; j++) if (bookmarkPositions[j] == entryGroups[i]) { counts[j]++; break; }
    for (int i = 0; i < count; i++) {
      int group = 0;
      for (int j = 1; j < counts.length; j++) if (counts[group] < counts[j]) group = j;
      // Setting the group to -1 keeps this row from being picked again in a later round.
      // deleteEntries drops the row afterwards anyway.
      for (int j = 0; j < entryGroups.length; j++) if (entryGroups[j] == bookmarkPositions[group]) { urls3[i] = counts2[j]; entryGroups[j] = -1; break; }
      counts[group]--;
    }
    deleteEntries(urls3);
  }

  /**
   * Rebuilds all six entry arrays without the rows whose id is in urls3. The new arrays are
   * shorter by exactly urls3.length, so each id must match one row only.
   */
  static void deleteEntries(int urls3[]) {
    int newCounts2[] = counts2, newCounts[] = counts, newGroups[] = entryGroups;
    int newFlags[] = entryFlags;
    String newHints[] = hints, newCaptions[] = captions;
    counts2 = new int[newCounts2.length-urls3.length];
    counts = new int[newCounts.length-urls3.length];
    entryGroups = new int[newGroups.length-urls3.length];
    entryFlags = new int[newFlags.length-urls3.length];
    hints = new String[newHints.length-urls3.length];
    captions = new String[newCaptions.length-urls3.length];
    int i2 = 0;
    for (int i = 0; i < newCounts2.length; i++) {
      boolean matched = true;
      for (int j = 0; j < urls3.length; j++) if (urls3[j] == newCounts2[i]) { matched = false; break; }
      if (!matched) continue;
      counts2[i2] = newCounts2[i];
      counts[i2] = newCounts[i];
      entryGroups[i2] = newGroups[i];
      entryFlags[i2] = newFlags[i];
      hints[i2] = newHints[i];
      captions[i2] = newCaptions[i];
      i2++;
    }
  }

  /**
   * If the id already exists in this group, that row is overwritten in place. Otherwise a new row
   * is appended. A group already holding 50 or more first loses its lowest-index row. The same id
   * in a different group still makes a new row.
   */
  void addEntry(int id, int group, int flags, String text, String hint) {
    int count = 0, last = -1;
    int id2 = -1;
    for (int i = 0; i < counts2.length; i++) {
      if (entryGroups[i] != group) continue;
      count++;
      if (last < 0) last = i;
      if ((counts2[i] == id) && (id2 < 0)) id2 = i;
    }
    if (id2 < 0) {
    if ((count >= 50) && (last >= 0)) deleteEntries(new int[] { counts2[last] });
    // These are read after the possible deletion, so the copies start from the trimmed arrays.
    int counts2[] = BrowserCanvas.counts2, counts[] = BrowserCanvas.counts, groups[] = entryGroups;
    int flags2[] = entryFlags;
    String hints[] = BrowserCanvas.hints, captions[] = BrowserCanvas.captions;
    BrowserCanvas.counts2 = new int[counts2.length+1];
    BrowserCanvas.counts = new int[counts2.length+1];
    entryGroups = new int[counts2.length+1];
    entryFlags = new int[counts2.length+1];
    BrowserCanvas.hints = new String[counts2.length+1];
    BrowserCanvas.captions = new String[counts2.length+1];
    System.arraycopy(counts2, 0, BrowserCanvas.counts2, 0, counts2.length);
    System.arraycopy(counts, 0, BrowserCanvas.counts, 0, counts2.length);
    System.arraycopy(groups, 0, entryGroups, 0, groups.length);
    System.arraycopy(flags2, 0, entryFlags, 0, counts2.length);
    System.arraycopy(hints, 0, BrowserCanvas.hints, 0, hints.length);
    System.arraycopy(captions, 0, BrowserCanvas.captions, 0, captions.length);
    id2 = counts2.length;
    }
    BrowserCanvas.counts2[id2] = id;
    BrowserCanvas.counts[id2] = 1;
    entryGroups[id2] = group;
    entryFlags[id2] = flags;
    // text is stored in hints and hint in captions.
    BrowserCanvas.hints[id2] = text;
    BrowserCanvas.captions[id2] = hint;
  }

  /**
   * Deletes every entry of the bookmark at index type. When existing is true, the bookmark row is
   * removed as well, and every later bookmark index shifts down by one.
   */
  void removeRecord(int type, boolean existing) {
    int count = 0;
    for (int i = 0; i < entryGroups.length; i++) if (bookmarkPositions[type] == entryGroups[i]) count++;
    int urls3[] = new int[count];
    int j = 0;
    for (int i = 0; i < entryGroups.length; i++) {
      if (bookmarkPositions[type] == entryGroups[i]) { urls3[j] = counts2[i]; j++; }
    }
    deleteEntries(urls3);
    // Bookmarks with a nonzero size are reset to size 2 with empty title and url. load later
    // removes size-2 rows whose url is empty.
    if (bookmarkSizes[type] > 0) {
      bookmarkSizes[type] = 2;
      bookmarkTitles[type] = "";
      entryUrls[type] = "";
    }
    if (!existing) return;
    int positions[] = bookmarkPositions, types[] = bookmarkTypes, sizes[] = bookmarkSizes;
    String titles[] = bookmarkTitles;
    long times[] = entryTimes;
    String urls[] = entryUrls;
    bookmarkPositions = new int[positions.length-1];
    bookmarkTypes = new int[positions.length-1];
    bookmarkSizes = new int[positions.length-1];
    bookmarkTitles = new String[positions.length-1];
    entryTimes = new long[positions.length-1];
    entryUrls = new String[positions.length-1];
    int i2 = 0;
    for (int i = 0; i < positions.length; i++) {
      if (i == type) continue;
      bookmarkPositions[i2] = positions[i];
      bookmarkTypes[i2] = types[i];
      bookmarkSizes[i2] = sizes[i];
      bookmarkTitles[i2] = titles[i];
      entryTimes[i2] = times[i];
      entryUrls[i2] = urls[i];
      i2++;
    }
  }

  /**
   * Builds the request whose answer load parses. settings[91], settings[93] and itemCounts are set
   * here and read back by load, so they must not change in between. Returns null on any failure.
   */
  byte[] serialize() {
  try {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int max = 0;
    for (int i = 0; i < bookmarkPositions.length; i++) if (max < bookmarkPositions[i]) max = bookmarkPositions[i];
    writeInt(out, max);
    writeLong(out, timers[7]);
    settings[91] = 0;
    for (int i = 0; i < bookmarkTypes.length; i++) if (bookmarkTypes[i] > 0) settings[91]++;
    writeInt(out, settings[91]);
    int k = 0;
    for (int i = 0; i < bookmarkTypes.length; i++) {
      if (bookmarkTypes[i] <= 0) continue;
      writeInt(out, bookmarkPositions[i]);
      int max2 = 0;
      for (int j = 0; j < counts2.length; j++) if ((entryGroups[j] == bookmarkPositions[i]) && (max2 < counts2[j])) max2 = counts2[j];
      writeInt(out, max2);
      writeLong(out, entryTimes[i]);
    }
    k = 0;
    settings[93] = 0;
    // itemCounts lists the indices of size-2 bookmarks in the same order their positions are
    // written. load matches the third block of the answer to these slots in that order.
    itemCounts = new int[bookmarkPositions.length];
    for (int i = 0; i < bookmarkSizes.length; i++) if ((bookmarkSizes[i] == 2)) k++;
    writeInt(out, k);
    for (int i = 0; i < bookmarkSizes.length; i++) {
      if ((bookmarkSizes[i] != 2)) continue;
      writeInt(out, bookmarkPositions[i]);
      writeString(out, entryUrls[i]);
      itemCounts[settings[93]] = i;
      settings[93]++;
    }
    writeU8(out, 1);
    byte data[] = out.toByteArray();
    out.close();
    out = null;
    return data;
  } catch (Throwable ex) {
    return null;
  }
  }

  /**
   * Parses three big-endian blocks. First come count bookmarks, each an id and a titled string.
   * Then settings[91] groups, each an id, a time and its entries. Last come settings[93]
   * positions. Truncated data throws, which ends in loadTables().
   */
  void load(byte data[]) {
    int i = 0, len = 0;
    boolean modified = true;
    // modified stays true only if no bookmark has size 0. It lets the first new bookmark get type
    // 1.
    for (int i2 = 0; i2 < bookmarkSizes.length; i2++) if ((bookmarkSizes[i2] == 0)) { modified = false; break; }
    try {
    System.gc();
    timers[7] = readLongAt(data, i); i+=8;
    int count = ((data[i++]&0xff)<<24)|((data[i++]&0xff)<<16)|((data[i++]&0xff)<<8)|(data[i++]&0xff);
    for (int i2 = 0; i2 < count; i2++) {
      int id = ((data[i++]&0xff)<<24)|((data[i++]&0xff)<<16)|((data[i++]&0xff)<<8)|(data[i++]&0xff);
      len = ((data[i++]&0xff)<<8)|(data[i++]&0xff);
      String s = readStringAt(data, i, len);
      i += len;
      int j = 0;
      boolean last = true;
      for (j = 0; j < bookmarkPositions.length; j++) {
        if (bookmarkPositions[j] != id) continue;
        if (s.length() == 0) {
          removeRecord(j, true);
          // The removal shifts indices, so the saved slot indices are shifted down to match.
          for (int w = 0; w < itemCounts.length; w++) itemCounts[w]--;
        } else
        bookmarkTitles[j] = s;
        last = false;
        break;
      }
      // Known ids only update their title. Unknown ids with an empty title are ignored.
      if ((!last) || (s.length() <= 0)) continue;
      settings[94]++;
      int positions[] = bookmarkPositions, types[] = bookmarkTypes, sizes[] = bookmarkSizes;
      String titles[] = bookmarkTitles;
      long times[] = entryTimes;
      String urls[] = entryUrls;
      bookmarkPositions = new int[positions.length+1];
      bookmarkTypes = new int[types.length+1];
      bookmarkSizes = new int[sizes.length+1];
      bookmarkTitles = new String[types.length+1];
      entryTimes = new long[types.length+1];
      entryUrls = new String[urls.length+1];
      System.arraycopy(positions, 0, bookmarkPositions, 0, positions.length);
      System.arraycopy(types, 0, bookmarkTypes, 0, types.length);
      System.arraycopy(sizes, 0, bookmarkSizes, 0, sizes.length);
      System.arraycopy(titles, 0, bookmarkTitles, 0, titles.length);
      System.arraycopy(times, 0, entryTimes, 0, times.length);
      System.arraycopy(urls, 0, entryUrls, 0, urls.length);
      bookmarkPositions[types.length] = id;
      // A new bookmark gets type 1 if its title ends with a newline, or if it is the first new one
      // while modified holds. All others get type 0.
      if (!(modified || s.endsWith("\n")))
        bookmarkTypes[types.length] = 0;
      else {
        bookmarkTypes[types.length] = 1;
        modified = false;
      }
      bookmarkSizes[sizes.length] = 0;
      bookmarkTitles[types.length] = s;
      entryTimes[types.length] = 0;
      entryUrls[urls.length] = "";
    }
    System.gc();
    for (int i2 = 0; i2 < settings[91]; i2++) {
      int id = ((data[i++]&0xff)<<24)|((data[i++]&0xff)<<16)|((data[i++]&0xff)<<8)|(data[i++]&0xff);
      long time = readLongAt(data, i); i+=8;
      count = ((data[i++]&0xff)<<24)|((data[i++]&0xff)<<16)|((data[i++]&0xff)<<8)|(data[i++]&0xff);
      for (int k = 0; k < bookmarkPositions.length; k++) { if (bookmarkPositions[k] == id) entryTimes[k] = time; }
      for (int i3 = 0; i3 < count; i3++) {
        int entryId = ((data[i++]&0xff)<<24)|((data[i++]&0xff)<<16)|((data[i++]&0xff)<<8)|(data[i++]&0xff);
        len = ((data[i++]&0xff)<<8)|(data[i++]&0xff);
        String s = readStringAt(data, i, len);
        i += len;
        len = ((data[i++]&0xff)<<8)|(data[i++]&0xff);
        String s2 = readStringAt(data, i, len);
        i += len;
        int flags = ((data[i++]&0xff)<<24)|((data[i++]&0xff)<<16)|((data[i++]&0xff)<<8)|(data[i++]&0xff);
        settings[92]++;
        addEntry(entryId, id, flags, s, s2);
      }
    }
    // Each position here belongs to the bookmark index recorded by serialize. A positive value
    // marks it size 1, and a bookmark with an empty url is dropped.
    for (int i2 = 0; i2 < settings[93]; i2++) {
      int j = itemCounts[i2];
      bookmarkPositions[j] = ((data[i++]&0xff)<<24)|((data[i++]&0xff)<<16)|((data[i++]&0xff)<<8)|(data[i++]&0xff);
      if (bookmarkPositions[j] > 0) {
        bookmarkSizes[j] = 1;
        if (entryUrls[j].length() == 0) {
          removeRecord(j, true);
          // Only the slots after this one point past the removed row.
          for (int k = i2+1; k < itemCounts.length; k++) itemCounts[k]--;
        }
      }
    }
    for (int i2 = 0; i2 < bookmarkSizes.length; i2++) {
      if ((bookmarkSizes[i2] != 2) || (entryUrls[i2].length() != 0)) continue;
      removeRecord(i2, true);
      // Removal shifts the next row into i2, so the same index is checked again.
      i2--;
    }
    saveState2();
    System.gc();
    } catch (Throwable ex) {
      loadTables();
    }
  }

  /**
   * The command is an optional 'L' and then an optional 'C', followed by the plugin id and an
   * optional newline with extra text. "L12\nabc" gives mode 2, id 12 and messages[24]="abc".
   * "LC12" gives mode 4. An empty or non-numeric command throws.
   */
  Object[] createContext(String cmd) {
    Object ctx[] = new Object[10];
    int params[] = new int[9];
    String params2[] = new String[1];
    ctx[1] = params;
    ctx[2] = params2;
    ctx[3] = null;
    params[2] = 1;
    if (cmd.charAt(0) == 'L') {
      params[2] = 2;
      cmd = cmd.substring(1);
    }
    if (cmd.charAt(0) == 'C') {
      params[2] = 4;
      cmd = cmd.substring(1);
    }
    // A newline at index 0 is not treated as a separator, so parseInt gets the whole string and
    // throws.
    if (cmd.indexOf('\n') > 0) {
      int index = cmd.indexOf('\n');
      params[0] = Integer.parseInt(cmd.substring(0, index));
      messages[24] = cmd.substring(index+1);
    } else {
      params[0] = Integer.parseInt(cmd);
      messages[24] = null;
    }
    ctx[0] = strings[591];
    ctx[8] = images[13];
    for (int i = 0; i < plugins.length; i++) {
      if (plugins[i].id == params[0]) {
        ctx[0] = plugins[i].name;
        ctx[8] = plugins[i].icon;
        break;
      }
    }
    // ctx[3] stays null until runContext creates the VM on its first call.
    ctx[9] = new int[10];
    params2[0] = "";
    return ctx;
  }
  
  int runContext(Object ctx[]) throws Exception {
    int params[] = (int[]) ctx[1];
    String params2[] = (String[]) ctx[2];
    JavaVM vm = (JavaVM) ctx[3];
    if (vm == null) {
      byte data[] = readPluginBytes(params[0]);
      if (params[2] == 1) setMessage(strings[593]);
      PluginData plugin = null;
      // code of the non-bundled plugins is stored back to back from this offset
      int offset = 165260;
      // The target plugin's own size is not added, so offset is where its code starts. With one
      // non-bundled plugin before it of code 1000 and extra 200, offset is 166460.
      for (int i = 0; i < plugins.length; i++) {
        if (plugins[i].id == params[0]) { plugin = plugins[i]; break; }
        if (plugins[i].bundled) continue;
        offset += plugins[i].codeSize + plugins[i].extraSize;
      }
      vm = new JavaVM(this, ctx, data, params[2], plugin.baseUrl, plugin);
      // Extra data sits directly after the plugin's code.
      vm.setDataWindow(offset + plugin.codeSize, plugin.extraSize);
      String name = plugin.path;
      vm.loadClass(name + strings[522]);
      vm.textOffset = vm.storeSelf(vm.thisClass);
      vm.pushSlot(vm.textOffset, 2);
      vm.refCounts[vm.textOffset]++;
      vm.pushSlot(vm.textOffset, 2);
      vm.runMethod("<init>", "()V");
      vm.pushSlot(vm.textOffset, 2);
      vm.invokeByName("main", "()V");
      ctx[3] = vm;
    }
    setSoftLabels(strings[12], params2[0]);
    int ret;
    while (true) {
    ret = -1;
    // params[4] is set when painting throws. The menu is shown instead of running the VM.
    if (params[4] > 0) {
      runMenu(strings[387], -1);
      return 4;
    }
    params[4] = 0;
    if (settings[133] > 0) return 3;
      try {
        if (ret < 0) {
          if (pending2 != null) {
            vm.responseBytes = pending2;
            pending2 = null;
            recordEvent(327680, settings[18]);
          }
          ret = vm.execute(-1, false);
        }
      } catch (Throwable ex) { vm.closePlayer(); throw new Exception(); }
      // Result 6 keeps the player open because the loop repaints and resumes.
      if (ret != 6) vm.closePlayer();
      
      if (vm.pendingUrl != null) {
        String absUrl = vm.pendingUrl, relUrl = vm.pendingUrl, query = null;
        vm.pendingUrl = null;
        if (relUrl.indexOf('?') >= 0) { int off = relUrl.indexOf('?'); relUrl = relUrl.substring(0, off); query = absUrl.substring(off+1); }
        for (int i = 0; i < plugins.length; i++) {
          if (plugins[i].id != params[0]) continue;
          absUrl = resolveUrl(plugins[i].baseUrl, absUrl);
          break;
        }
        // a link is foreign unless it points at one of the installed plugins
        boolean foreign = true;
        // Only the part before '?' is compared with the plugins' base URLs. The query goes to the
        // target plugin as pending2.
        for (int i = 0; i < plugins.length; i++) if (plugins[i].baseUrl.equals(relUrl)) { foreign = false; break; }
        int typ = vm.pendingType;
        // In mode 2, foreign links are downloaded into the entry selected by settings[18] instead
        // of being opened.
        if ((params[2] == 2) && foreign) {
          Object ctx2[] = entries[settings[18]];
          int ctxParams[] = (int[]) ctx2[1];
          ctxParams[10] = vm.pendingId;
          String cmd = normalizeUrl(absUrl);
          if (ctxParams[10] >= 0) cmd = writeToPlugin(cmd, ctx2);
          else ctxParams[10] = 0;
          startDownload(cmd, null, 1, ctx2);
        } else if (foreign) {
          if (typ == 1) {
            if (vm.pendingId >= 0) absUrl = (vm.pendingId)+absUrl;
            openPage(absUrl, 1, 0);
            ret = 5;
          } else if (typ == 2) {
            if (vm.pendingId >= 0) absUrl = (vm.pendingId)+strings[6]+absUrl;
            else absUrl = (strings[6])+absUrl;
            openPage(absUrl, 1, 0);
            ret = -1;
          } else {
            if (vm.pendingId >= 0) absUrl = (vm.pendingId)+absUrl;
            openPage(absUrl, 1, 2);
            ret = 4;
          }
        } else {
          for (int i = 0; i < plugins.length; i++) {
            if (!plugins[i].baseUrl.equals(relUrl)) continue;
            if (query != null) pending2 = query.getBytes();
            openPage(Integer.toString(plugins[i].id), 2, 2);
            ret = 4;
            if (typ == 1) {
              settings[18] = 0;
              ret = 5;
            }
            break;
          }
        }
      }
      // The VM asked for a repaint. A running VM is stopped and full repaint is flagged before the
      // loop resumes.
      if (ret == 6) {
        if (vm.running) { params[1] = 1; vm.running = false; settings[19] = 1; }
        showFrame(1);
        continue;
      }
      if (ret == 2) return 4;
      if (ret == 4) return 1;
      if (ret == 5) return 5;
      if (ret != 1) break;
      // Result 1 depends on settings[130]. 1 returns 2, 3 asks for the PIN and runs again, and
      // anything else returns 3.
      if (settings[130] == 1) return 2;
      if (settings[130] != 3) return 3;
      enterPin(false);
      params[1] = 1;
      setSoftLabels(strings[12], params2[0]);
    }
    if (ret == 7) return 3;
    if (ret == 8) return 1;
    return ret;
  }
  
  void disposeContext(Object ctx[]) {
    JavaVM vm = (JavaVM) ctx[3];
  }

  void paintContext(Graphics g, Object ctx[], int mode) {
    int params[] = (int[]) ctx[1];
    String params2[] = (String[]) ctx[2];
    JavaVM vm = (JavaVM) ctx[3];
    // Any nonzero mode forces a full repaint, but only mode 1 clears the screen to white.
    if (mode > 0) params[1] = 1;
    if ((params[1] > 0) && (mode == 1)) {
      g.setColor(0xffffff);
      g.fillRect(0, 0, settings[0], settings[1]);
    }
    if (vm == null) return;
    vm.graphics = g;
    translateTo(g, 0, 0);
      // A negative clip width means the clip runs to the screen size from clipX, clipY.
      if (vm.clipWidth < 0) g.setClip(vm.clipX, vm.clipY, settings[0], settings[1]);
      else g.setClip(vm.clipX, vm.clipY, vm.clipWidth, vm.clipHeight);
    translateTo(g, vm.originX, vm.originY);
    g.setFont(vm.font);
    vm.pushSlot(vm.textOffset, 2);
    // The paint method gets 1 once after a full repaint request, then 0 until the next one.
    if (params[1] > 0) {
      vm.pushSlot(1, 0);
      params[1] = 0;
    } else vm.pushSlot(0, 0);
    vm.invokeByName(strings[524], strings[525]);
    try {
      vm.execute(-1, true);
    } catch (Throwable ex) {
      // Failures are not thrown here. runContext sees params[4] and opens the menu.
      params[4] = 1;
    }
    
  }
  
  void setContextBytes(byte b[], Object ctx[]) {
    try {
    int params[] = (int[]) ctx[1];
    String params2[] = (String[]) ctx[2];
    JavaVM vm = (JavaVM) ctx[3];
    if (vm != null) for (int i = 0; i < entries.length; i++) {
      // Bytes go to the entry owning this context, or to a type-1 entry whose slot 20 refers to
      // it.
      if ((entries[i] != ctx) && ((entryTypes[i] != 1) || (entries[i][20] != ctx))) continue;
      vm.downloadedBytes = b;
      recordEvent(393216, i);
    }
    } catch (Throwable ex) { }
  }
  
  byte[] readPluginBytes(int id) {
    int pos = 0, len = 0;
    PluginData plugin = null;
    for (int i = 0; i < plugins.length; i++) {
      PluginData p = plugins[i];
      // Bundled plugins take no room in the store. The offsets must match those computed in
      // runContext.
      if (p.bundled) {
        if (p.id == id) { plugin = p; break; }
      } else {
        len = p.codeSize;
        if (p.id == id) { plugin = p; break; }
        pos += p.codeSize + p.extraSize;
      }
    }
    if (plugin.bundled) {
    }
    return readRecordBytes(165260+pos, len);
  }

  BrowserCanvas(ReaderMidlet midlet) {
    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    settings[6] = font.stringWidth("A")*2;
    settings[7] = font.getHeight();
    offsets = new int[] { 2, 2, 2 };
    this.midlet = midlet;
    display = Display.getDisplay(midlet);
    display.setCurrent(this);
    settings[0] = getWidth();
    settings[1] = getHeight();
    setCommandListener(this);
    activityClass = getClass();
    settings[100] = 99;
    // The thread starts last, so run() sees the screen size and settings already set.
    new Thread(this).start();
  }
}
