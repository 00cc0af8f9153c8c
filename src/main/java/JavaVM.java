/*
 * Runs one plug-in class held in a jar byte array. loadClass parses the class file and resolves
 * each field and method reference into resolvedIndexes, as a field index, an own-method index of
 * 500 or more, or a built-in call id from classMethodTable; it then runs the static initializer.
 * execute interprets bytecode on one int stack whose parallel type array marks each slot as an
 * int, a long half or a reference; each frame's locals sit on that stack below its operands.
 * References are indexes into the objects table and are kept alive by counts that pushSlot and
 * storeLocal raise and releaseRef lowers; popInt hands a reference's count to its caller. Built-in
 * calls go to platformCall, callStringOp, callStringBufferOp and imageSize, which pop their
 * arguments and push any result; a non-negative code from platformCall, a yield request or an
 * emptied frame stack makes execute return.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * execute and runMethod need loadClass to have filled pool, fields and methods first. The data
 * calls see a window of length 0, and so fall back to zero-filled results, until setDataWindow
 * gives them an offset and length.
 */
class JavaVM {
   /**
    * The whole jar file as bytes. readJarEntry inflates single entries from it on every request:
    * the class file, and each resource, image and sound the plug-in loads by name.
    */
   byte[] jar;
   BrowserCanvas canvas;
   Graphics graphics;
   /**
    * Stands in for the static field DW, which loadClass maps to -2 in resolvedIndexes. execute
    * copies settings[0] into it each time it starts, so a read always sees the current value.
    */
   FieldInfo screenWidth;
   /**
    * Stands in for the static field DH (resolved to -3). execute refreshes it from settings[1]
    * each time it starts.
    */
   FieldInfo screenHeight;
   static Random random = new Random();
   /**
    * These slots are shared with the host. Slot 0 receives the title. Slot 1 is an int array whose
    * entries 7 and 8 index the event ring held in slot 9. Slot 2 is a String array whose entry 0
    * keeps the soft label. Slots 5 and 6 receive setInfo's label and value texts.
    */
   Object[] sharedSlots;
   /**
    * This is the launching URL cut back to its last '/'. The part of it up to the first '/' at or
    * after index 10 is the prefix that httpGet, httpPost and httpRequest accept.
    */
   String baseUrl;
   /**
    * getPushedData hands this to the plug-in once and then clears it, so a second call pushes 0
    * until it is set again.
    */
   byte[] responseBytes;
   /**
    * getResponse hands this out once and then clears it. httpRequest clears it when a new transfer
    * starts, so an older reply is not returned for the new request.
    */
   byte[] downloadedBytes;
   // Calls of a plug-in: class j's table holds (name, descriptor) pairs, pair k is call id j*100+k.
   static String[] classNames = {"javax/microedition/lcdui/Image", "java/lang/StringBuffer", "java/lang/String", "Jiglet"};
   static String[][] classMethodTable = {
      {"getWidth", "()I", "getHeight", "()I"},
      {
         "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;", "append", "(I)Ljava/lang/StringBuffer;", "append", "(Z)Ljava/lang/StringBuffer;", "append", "(C)Ljava/lang/StringBuffer;",  // 100
         "append", "(J)Ljava/lang/StringBuffer;", "append", "([C)Ljava/lang/StringBuffer;", "append", "([CII)Ljava/lang/StringBuffer;", "toString", "()Ljava/lang/String;",  // 104
         "insert", "(IZ)Ljava/lang/StringBuffer;", "insert", "(IC)Ljava/lang/StringBuffer;", "insert", "(I[C)Ljava/lang/StringBuffer;", "insert", "(II)Ljava/lang/StringBuffer;",  // 108
         "insert", "(IJ)Ljava/lang/StringBuffer;", "insert", "(ILjava/lang/String;)Ljava/lang/StringBuffer;", "<init>", "()V", "setLength", "(I)V",  // 112
         "<init>", "(Ljava/lang/String;)V", "charAt", "(I)C", "delete", "(II)Ljava/lang/StringBuffer;", "deleteCharAt", "(I)Ljava/lang/StringBuffer;",  // 116
         "ensureCapacity", "(I)V", "getChars", "(II[CI)V", "capacity", "()I",  // 120
      },
      {
         "charAt", "(I)C", "compareTo", "(Ljava/lang/String;)I", "concat", "(Ljava/lang/String;)Ljava/lang/String;", "endsWith", "(Ljava/lang/String;)Z",  // 200
         "equals", "(Ljava/lang/Object;)Z", "getBytes", "()[B", "getBytes", "(Ljava/lang/String;)[B", "getChars", "(II[CI)V",  // 204
         "hashCode", "()I", "indexOf", "(I)I", "indexOf", "(II)I", "indexOf", "(Ljava/lang/String;)I",  // 208
         "indexOf", "(Ljava/lang/String;I)I", "lastIndexOf", "(I)I", "lastIndexOf", "(II)I", "length", "()I",  // 212
         "replace", "(CC)Ljava/lang/String;", "startsWith", "(Ljava/lang/String;)Z", "startsWith", "(Ljava/lang/String;I)Z", "substring", "(I)Ljava/lang/String;",  // 216
         "substring", "(II)Ljava/lang/String;", "trim", "()Ljava/lang/String;", "<init>", "()V", "<init>", "([B)V",  // 220
         "<init>", "([BII)V", "<init>", "([BLjava/lang/String;)V", "<init>", "([BIILjava/lang/String;)V", "<init>", "([C)V",  // 224
         "<init>", "([CII)V", "<init>", "(Ljava/lang/String;)V",  // 228
      },
      {
         "setColor", "(III)V", "setColor", "(I)V", "rgb", "(III)I", "drawString", "(Ljava/lang/String;II)V",  // 300
         "drawLine", "(IIII)V", "drawRect", "(IIII)V", "fillRect", "(IIII)V", "drawArc", "(IIIIII)V",  // 304
         "fillArc", "(IIIIII)V", "translate", "(II)V", "setClip", "(IIII)V", "resetClip", "()V",  // 308
         "drawSunkenBox", "(IIII)V", "drawPanel", "(IIII)V", "drawImage", "(Ljavax/microedition/lcdui/Image;II)V", "drawIcon", "(Ljavax/microedition/lcdui/Image;II)V",  // 312
         "repaint", "()V", "repaintAll", "()V", "", "", "exit", "()V",  // 316
         "setFont", "(I)V", "setFontHeight", "(I)I", "fitText", "(Ljava/lang/String;III)I", "stringWidth", "(Ljava/lang/String;)I",  // 320
         "getFontHeight", "()I", "getFontHeights", "()[I", "getKey", "()I", "clearKeys", "()V",  // 324
         "waitKey", "()I", "getKeyStates", "()I", "isKeyDown", "(I)Z", "setSoftLabel", "(Ljava/lang/String;)V",  // 328
         "setDate", "(II)V", "getDate", "(I)I", "getTime", "()J", "setTime", "(J)V",  // 332
         "random", "(I)I", "currentTimeMillis", "()J", "arraycopy", "(Ljava/lang/Object;ILjava/lang/Object;II)V", "<init>", "()V",  // 336
         "ignore340", "(I)V", "sleep", "(I)V", "gc", "()V", "freeMemory", "()I",  // 340
         "getResource", "(Ljava/lang/String;)[B", "loadImage", "(Ljava/lang/String;)Ljavax/microedition/lcdui/Image;", "getImage", "(Ljava/lang/String;)Ljavax/microedition/lcdui/Image;", "createImage", "([B)Ljavax/microedition/lcdui/Image;",  // 344
         "getBackground", "()Ljavax/microedition/lcdui/Image;", "loadSound", "(Ljava/lang/String;)Ljava/lang/Object;", "createSound", "([B)Ljava/lang/Object;", "readData", "(II)[B",  // 348
         "writeData", "(I[B)Z", "getDataSize", "()I", "setDataSize", "(I)Z", "getFreeSpace", "()I",  // 352
         "loadData", "(II)[B", "saveData", "(I[B)Z", "dataSize", "()I", "", "",  // 356
         "resizeData", "(I)Z", "freeSpace", "()I", "hasFeature", "(I)I", "zero363", "()I",  // 360
         "zero364", "()I", "inputText", "(Ljava/lang/String;I)Ljava/lang/String;", "urlEncode", "(Ljava/lang/String;)Ljava/lang/String;", "setTitle", "(Ljava/lang/String;)V",  // 364
         "getLaunchMode", "()I", "play", "(Ljava/lang/Object;)V", "play", "(Ljava/lang/Object;I)V", "setVolume", "(I)V",  // 368
         "setVolume", "(II)V", "vibrate", "(I)V", "getLastValue", "()I", "getPlayTime", "()I",  // 372
         "getPlayTime", "(I)I", "capture", "(II)[B", "zero378", "()I", "httpGet", "(Ljava/lang/String;)[B",  // 376
         "httpPost", "(Ljava/lang/String;[B)[B", "getBaseUrl", "()Ljava/lang/String;", "httpRequest", "(Ljava/lang/String;[B)I", "getResponse", "(I)[B",  // 380
         "getPushedData", "()[B", "parseInt", "(Ljava/lang/String;)I", "showMenu", "(Ljava/lang/String;I)I", "chooseItem", "()Ljava/lang/String;",  // 384
         "openUrl", "(Ljava/lang/String;II)V", "getPluginName", "(Ljava/lang/String;)Ljava/lang/String;", "getPluginIcon", "(Ljava/lang/String;)Ljavax/microedition/lcdui/Image;", "ignore391", "(I)V",  // 388
         "getCapability", "(I)I", "ignore393", "(II)V", "getPlatform", "()Ljava/lang/String;", "", "",  // 392
         "dispose", "()V", "getBookmarks", "()[[Ljava/lang/String;", "getEntries", "(Ljava/lang/String;)[[Ljava/lang/String;", "submitForm", "()V",  // 396
         "markBookmark", "(Ljava/lang/String;I)V", "removeMarkedBookmarks", "()V", "markEntry", "(Ljava/lang/String;I)V", "removeEntry", "(Ljava/lang/String;)V",  // 400
         "setInfo", "([Ljava/lang/String;[Ljava/lang/String;)V", "getPaletteColor", "(I)I", "getPalette", "()[I", "setPalette", "([I)V",  // 404
         "ignore408", "(Ljava/lang/String;)V", "zero409", "(Ljava/lang/String;)I", "flushKeys", "(III)I", "flushKeys", "()I",  // 408
         "getCompressed", "()[B", "getText26", "()Ljava/lang/String;", "getText27", "()Ljava/lang/String;", "base64", "([B)Ljava/lang/String;",  // 412
         "notSupported", "(I)I", "zero417", "()I", "requestAccess", "()V", "getLanguage", "()I",  // 416
      }
   };
   /**
    * An invoke with callDepth 0 checks this flag. When set, the invoke steps back to its opcode
    * and execute returns 1. waitKey also checks it, and stops waiting with -1 as its result.
    */
   boolean yieldRequested;
   /**
    * openUrl compares this with 2 to decide whether a url may close the plug-in. getLaunchMode
    * returns it unchanged.
    */
   int launchMode;
   int selfRef;
   /**
    * The clip is kept in absolute coordinates: setClip adds the origin after applying it, and
    * translate subtracts the origin again. A width below zero means no clip. In that case
    * translate and resetClip use settings[0] by settings[1] instead.
    */
   int clipX;
   int clipY;
   int clipWidth;
   int clipHeight;
   /**
    * This is the translation last given to translate. setClip and resetClip use it to convert
    * between absolute and translated coordinates.
    */
   int originX;
   int originY;
   /**
    * builtIn switches off every record read and write. id finds this plug-in in
    * BrowserCanvas.plugins. jarSize plus dataSize is its share of the storage budget that
    * resizeData and freeSpace add up.
    */
   PluginData pluginData;
   /**
    * Holds one Bookmark per constant pool entry, using tag, first and second. Index 0 and the
    * second slot of each long stay null. For a Utf8 entry, first is the objects index of the
    * decoded text.
    */
   Bookmark[] pool;
   /**
    * Resolution result per pool entry. For field references: 0 and up index fields, -2 and -3
    * select screenWidth and screenHeight, and -4 marks a field of another class. For method
    * references: 500 and up select methods[target-500], and lower values are built-in call ids. -1
    * means nothing was resolved.
    */
   int[] resolvedIndexes;
   /**
    * For a field, slotIndex holds the stack type of its current value (2 for a reference), and
    * value or longValue holds the value. For a method, slotIndex holds the class file access
    * flags, and data, maxStack and maxLocals come from its Code attribute.
    */
   FieldInfo[] fields;
   FieldInfo[] methods;
   String thisClass;
   String superName;
   /**
    * This is the handle table. Every reference on the stack, in a field or in an array is an index
    * into it. Index 0 is the null reference: addObject starts at 1 and releaseRef ignores it. The
    * table grows by 5000 entries at a time.
    */
   Object[] objects = new Object[5000];
   /**
    * Parallel to objects. A slot whose count is 0 may be reused by addObject even while it still
    * holds an object. A newly added object must therefore be counted (pushed, stored or set to 1)
    * before the next addObject runs.
    */
   int[] refCounts;
   /**
    * addObject starts its scan here. releaseRef moves it down when it frees a slot below it, so
    * freed low slots are reused first.
    */
   int freeHint;
   /**
    * One stack serves every frame: a frame's locals start at its localsBase and its operands sit
    * above them. stackTypes marks each slot 0 for an int, 1 for half of a long (high half lower)
    * or 2 for a reference whose count this slot holds. Both arrays grow by 2000 in pushSlot.
    */
   int[] stackValues;
   int[] stackTypes;
   /**
    * Index of the next free slot; the top value is at stackTop - 1.
    */
   int stackTop;
   /**
    * Index of the top frame in frames; -1 while no method runs.
    */
   int frameDepth;
   /**
    * Frame records made by enterFrame. Each holds its method's bytecode in data, the offset of its
    * next opcode in position, and the start of its locals in localsBase.
    */
   FieldInfo[] frames;
   FieldInfo currentFrame;
   /**
    * When execute is started with untilReturn, this counts own-method frames above the entry
    * point, and execute returns once it falls back to 0. It stays 0 otherwise, and execute then
    * runs until the frame stack empties or a built-in call stops it.
    */
   int callDepth;
   Calendar calendar;
   Font font;
   /**
    * drawString adds this to y. It is taken from BrowserCanvas.offsets at the index of the current
    * font size.
    */
   int textBaseOffset;
   /**
    * repaint clears it and repaintAll sets it; both then make execute return 6.
    */
   boolean fullRepaint;
   /**
    * play resets this to 0 before switching players and stores the start time once the new player
    * runs. A failed play therefore leaves getPlayTime reporting 0.
    */
   long startTime;
   /**
    * openUrl sets these three fields for targets it does not handle itself: the url, the id
    * argument and the mode argument. The host picks them up after execute returns.
    */
   String pendingUrl;
   int pendingId;
   int pendingType;
   /**
    * This is the window of the record area owned by this plug-in. Every read and write adds the
    * offset, and the length bounds the range. setDataWindow sets both, and resizeData updates the
    * length.
    */
   int dataOffset;
   int dataLength;
   /**
    * getLastValue returns this value; it is static, so every VM sees the same one.
    */
   static int lastValue;
   /**
    * Static, so only one sound plays across all VMs. play closes the previous player before it
    * starts the next one.
    */
   static Player player;
   static VolumeControl volumeControl;
   /**
    * Kept between players: play applies it to each new player's VolumeControl, and setVolume
    * changes it even when no control exists yet.
    */
   static int volumeLevel = 50;


   /**
    * Sets up empty tables and the per-VM drawing state. No class is loaded here.
    */
   JavaVM(final BrowserCanvas canvas, final Object[] sharedSlots, final byte[] jar, final int launchMode, final String baseUrl, final PluginData pluginData) {
      // Kept the same length as objects; addObject grows both together.
      this.refCounts = new int[this.objects.length];
      this.freeHint = 1;
      // The stack starts with 2000 slots; pushSlot enlarges it when a push overruns.
      this.stackValues = new int[2000];
      this.stackTypes = new int[2000];
      this.stackTop = 0;
      // -1 marks an empty frame stack, so the first enterFrame stores its frame at index 0.
      this.frameDepth = -1;
      this.frames = new FieldInfo[1000];
      this.currentFrame = null;
      this.callDepth = 0;
      this.calendar = Calendar.getInstance();
      this.textBaseOffset = 0;
      this.fullRepaint = true;
      this.startTime = System.currentTimeMillis();
      this.dataOffset = 0;
      this.dataLength = 0;

      this.canvas = canvas;
      this.pluginData = pluginData;
      this.sharedSlots = sharedSlots;
      this.jar = jar;
      this.launchMode = launchMode;
      // The font size comes from the smaller of settings[0] and settings[1], divided by 20. For
      // example, 176 and 208 give getFont(8).
      this.font = BrowserCanvas.getFont(BrowserCanvas.settings[1] / 20);
      if (BrowserCanvas.settings[0] < BrowserCanvas.settings[1]) {
         this.font = BrowserCanvas.getFont(BrowserCanvas.settings[0] / 20);
      }

      this.baseUrl = baseUrl;
      // Keeps only the directory: a base of a/b/c.jar becomes a/b/, with the trailing slash
      // included.
      int lastSlash = this.baseUrl.lastIndexOf('/');
      this.baseUrl = this.baseUrl.substring(0, lastSlash + 1);
      this.graphics = BrowserCanvas.graphics;
      this.graphics.setFont(this.font);
      this.textBaseOffset = BrowserCanvas.offsets[0];
      // These two stand in for static fields. Their descriptor "I" makes getstatic push value as
      // one int slot rather than as a long.
      this.screenWidth = new FieldInfo();
      this.screenWidth.value = BrowserCanvas.settings[0];
      this.screenWidth.descriptor = "I";
      this.screenHeight = new FieldInfo();
      this.screenHeight.value = BrowserCanvas.settings[1];
      this.screenHeight.descriptor = "I";
      // A width and height of -1 mean no clip is set, so translate and resetClip use the full
      // area.
      this.clipX = 0;
      this.clipY = 0;
      this.clipWidth = -1;
      this.clipHeight = -1;
      this.originX = 0;
      this.originY = 0;
   }

   /**
    * Reads the class file entryName from the jar and fills pool, thisClass, superName, fields and
    * methods. It then resolves field and method references and runs <clinit>. Class file numbers
    * are big-endian and are read with readU16 and readU32. Any Throwable is caught and ends
    * loading with no report to the caller: a missing entry, a truncated file, or a failure inside
    * the static initializer.
    */
   void loadClass(final String entryName) {
      try {
         byte[] classBytes = readJarEntry(this.jar, entryName);
         InputStream stream = new ByteArrayInputStream(classBytes);

         // skip magic and version
         for(int i = 0; i < 8; ++i) {
            stream.read();
         }

         // constant_pool_count is one more than the number of entries, because entries are
         // numbered from 1. The loop therefore starts at 1 and pool[0] stays null.
         int poolCount = this.readU16(stream);
         this.pool = new Bookmark[poolCount];
         this.resolvedIndexes = new int[poolCount];

         for(int i = 0; i < poolCount; ++i) {
            // -1 marks every entry as unresolved. Only Fieldref, Methodref and InterfaceMethodref
            // entries are overwritten below.
            this.resolvedIndexes[i] = -1;
         }

         for(int i = 1; i < this.pool.length; ++i) {
            Bookmark entry = new Bookmark();
            int tag = stream.read();

            // Zero bytes in front of a tag are skipped until a non-zero tag appears.
            while(tag == 0) {
               tag = stream.read();
            }

            entry.tag = tag;
            // Utf8: the text becomes an object whose count is set to 1 here. Releasing the
            // references that ldc pushes therefore never brings it back to 0 and frees it.
            if(tag == 1) {
               byte[] stringBytes = new byte[this.readU16(stream)];
               stream.read(stringBytes);
               entry.first = this.addObject(new String(stringBytes));
               this.refCounts[entry.first] = 1;
            } else if(tag == 3) {
               // Integer: the raw 32-bit value is kept in first, and ldc pushes it as an int slot.
               entry.first = this.readU32(stream);
            } else if(tag == 5) {
               // a long takes two pool slots
               entry.first = this.readU32(stream);
               // second keeps the low word. The entry is stored at i and the loop skips i+1, which
               // stays null because a long takes two pool slots.
               entry.second = this.readU32(stream);
               this.pool[i] = entry;
               ++i;
               continue;
            } else if(tag != 7 && tag != 8) {
               if(tag >= 9 && tag <= 12) {
                  entry.first = this.readU16(stream);
                  entry.second = this.readU16(stream);
               }
            } else {
               // Class (7) and String (8) keep one pool index, which points at a Utf8 entry.
               entry.first = this.readU16(stream);
            }

            this.pool[i] = entry;
         }

         // The class access_flags are read and discarded.
         this.readU16(stream);
         // this_class and super_class point at Class entries, and the names come from the Utf8
         // entries those point to. superName is compared with "Jiglet" in resolveFieldRef.
         Bookmark thisEntry = this.pool[this.readU16(stream)];
         this.thisClass = (String)this.objects[this.pool[thisEntry.first].first];
         Bookmark superEntry = this.pool[this.readU16(stream)];
         this.superName = (String)this.objects[this.pool[superEntry.first].first];
         // The interface indexes are read only to step past them.
         int interfaceCount = this.readU16(stream);

         for(int i = 0; i < interfaceCount; ++i) {
            this.readU16(stream);
         }

         this.fields = new FieldInfo[this.readU16(stream)];

         for(int i = 0; i < this.fields.length; ++i) {
            FieldInfo field = new FieldInfo();
            // Field access_flags are read and dropped; only name and descriptor are kept.
            this.readU16(stream);
            int nameIndex = this.readU16(stream);
            field.name = (String)this.objects[this.pool[nameIndex].first];
            int descriptorIndex = this.readU16(stream);
            field.descriptor = (String)this.objects[this.pool[descriptorIndex].first];
            // Array and object descriptors start with slotIndex 2, so a read of the field before
            // any write pushes a reference slot.
            if(field.descriptor.charAt(0) == '[' || field.descriptor.charAt(0) == 'L') {
               field.slotIndex = 2;
            }

            int attributeCount = this.readU16(stream);

            // Each attribute length is a u32 read as two u16 halves. Field attributes are stepped
            // over whole.
            for(int j = 0; j < attributeCount; ++j) {
               String attributeName = (String)this.objects[this.pool[this.readU16(stream)].first];
               stream.read(new byte[this.readU16(stream) << 16 | this.readU16(stream)]);
            }

            this.fields[i] = field;
         }

         this.methods = new FieldInfo[this.readU16(stream)];

         for(int i = 0; i < this.methods.length; ++i) {
            FieldInfo method = new FieldInfo();
            // Method access_flags are kept in slotIndex, and enterFrame tests bit 8 (static)
            // there.
            method.slotIndex = this.readU16(stream);
            int nameIndex = this.readU16(stream);
            method.name = (String)this.objects[this.pool[nameIndex].first];
            int descriptorIndex = this.readU16(stream);
            method.descriptor = (String)this.objects[this.pool[descriptorIndex].first];
            int attributeCount = this.readU16(stream);

            for(int j = 0; j < attributeCount; ++j) {
               String attributeName = (String)this.objects[this.pool[this.readU16(stream)].first];
               byte[] attribute = new byte[this.readU16(stream) << 16 | this.readU16(stream)];
               stream.read(attribute);
               // Only the Code attribute is kept: max_stack, max_locals and the bytecode. The
               // exception table (8 bytes per entry) and nested attributes are stepped over and
               // not kept.
               if(attributeName.equals("Code")) {
                  int pos = 0;
                  method.maxStack = (attribute[pos++] & 255) << 8 | attribute[pos++] & 255;
                  method.maxLocals = (attribute[pos++] & 255) << 8 | attribute[pos++] & 255;
                  int codeLength = (attribute[pos++] & 255) << 24 | (attribute[pos++] & 255) << 16 | (attribute[pos++] & 255) << 8
                        | attribute[pos++] & 255;
                  // data is the method's bytecode alone. Branch offsets in execute are relative to
                  // positions in this array.
                  method.data = new byte[codeLength];
                  System.arraycopy(attribute, pos, method.data, 0, method.data.length);
                  pos += codeLength;
                  int exceptionTableLength = (attribute[pos++] & 255) << 8 | attribute[pos++] & 255;
                  pos += exceptionTableLength * 8;
                  int subAttributeCount = (attribute[pos++] & 255) << 8 | attribute[pos++] & 255;

                  for(int k = 0; k < subAttributeCount; ++k) {
                     int subNameIndex = (attribute[pos++] & 255) << 8 | attribute[pos++] & 255;
                     String subAttributeName = (String)this.objects[this.pool[subNameIndex].first];
                     int subAttributeLength = (attribute[pos++] & 255) << 24 | (attribute[pos++] & 255) << 16 | (attribute[pos++] & 255) << 8
                           | attribute[pos++] & 255;
                     pos += subAttributeLength;
                  }
               }
            }

            this.methods[i] = method;
         }

         // resolve field and method references
         for(int i = 0; i < this.pool.length; ++i) {
            Bookmark entry = this.pool[i];
            if(entry != null) {
               // The field of the class whose name equals strings[606] resolves to -2 when named
               // DW and -3 when named DH. A field of this class resolves to its index in fields,
               // and a field of any other class to -4. A field of this class that is not declared
               // here stays -1, and resolveFieldRef later searches for it by name.
               if(entry.tag == 9) {
                  Bookmark classEntry = this.pool[entry.first];
                  Bookmark nameAndType = this.pool[entry.second];
                  String className = (String)this.objects[this.pool[classEntry.first].first];
                  String name = (String)this.objects[this.pool[nameAndType.first].first];
                  String descriptor = (String)this.objects[this.pool[nameAndType.second].first];
                  if(className.equals(BrowserCanvas.strings[606])) {
                     if(name.equals("DW")) {
                        this.resolvedIndexes[i] = -2;
                     } else if(name.equals("DH")) {
                        this.resolvedIndexes[i] = -3;
                     }
                  } else if(className.equals(this.thisClass)) {
                     for(int j = 0; j < this.fields.length; ++j) {
                        if(this.fields[j].name.equals(name)) {
                           this.resolvedIndexes[i] = j;
                           break;
                        }
                     }
                  } else {
                     this.resolvedIndexes[i] = -4;
                  }
               } else if(entry.tag == 10 || entry.tag == 11) {
                  Bookmark classEntry = this.pool[entry.first];
                  Bookmark nameAndType = this.pool[entry.second];
                  String className = (String)this.objects[this.pool[classEntry.first].first];
                  String name = (String)this.objects[this.pool[nameAndType.first].first];
                  String descriptor = (String)this.objects[this.pool[nameAndType.second].first];
                  int matchType = 0;
                  if(className.equals(this.thisClass)) {
                     matchType = 1;

                     for(int j = 0; j < this.methods.length; ++j) {
                        FieldInfo method = this.methods[j];
                        if(method.name.equals(name) && method.descriptor.equals(descriptor)) {
                           this.resolvedIndexes[i] = j + 500;
                           matchType = 2;
                           break;
                        }
                     }
                  }

                  int tableIndex = -1;
                  if(matchType == 1) {
                     tableIndex = 3;
                  } else {
                     // If the own class itself has one of the names in classNames, this search
                     // runs even after an own method was found. A match in the table then
                     // overwrites the 500-based index.
                     for(int j = 0; j < classNames.length; ++j) {
                        if(className.equals(classNames[j])) {
                           tableIndex = j;
                        }
                     }
                  }

                  if(tableIndex >= 0) {
                     String[] table = classMethodTable[tableIndex];

                     // Pairs are two entries long, so j/2 is the pair number. For example,
                     // setColor(I)V at j=2 of table 3 becomes 301.
                     for(int j = 0; j < table.length; j += 2) {
                        if(name.equals(table[j]) && descriptor.equals(table[j + 1])) {
                           this.resolvedIndexes[i] = j / 2 + tableIndex * 100;
                           break;
                        }
                     }
                  }
               }
            }
         }

         // The class bytes and stream are no longer needed once pool, fields and methods are
         // built, and memory is reclaimed before the static initializer runs.
         stream.close();
         System.gc();
         // runMethod runs until the frame stack empties. A class without <clinit> pushes no frame,
         // and execute returns 2 at once.
         this.runMethod("<clinit>", "()V");
      } catch (Throwable e) {
      }

   }

   /**
    * Reads a big-endian u16. At end of stream read() gives -1, so the result turns negative.
    */
   private int readU16(InputStream stream) throws Exception {
      return stream.read() << 8 | stream.read();
   }

   /**
    * Reads a big-endian u32, high byte first. A value of 2^31 or more comes back as a negative
    * int.
    */
   private int readU32(InputStream stream) throws Exception {
      return stream.read() << 24 | stream.read() << 16 | stream.read() << 8 | stream.read();
   }

   /**
    * Stores value in the first slot at or after freeHint whose count is 0 and returns its index;
    * the count is left at 0. If no slot is free, both tables grow by 5000 with old entries kept.
    * The search then restarts at the first new slot, for example at 5000 after the first growth.
    */
   int addObject(final Object value) {
      for(int index = this.freeHint; index < this.objects.length; ++index) {
         if(this.refCounts[index] == 0) {
            this.objects[index] = value;
            this.freeHint = index + 1;
            return index;
         }
      }

      Object[] oldObjects = this.objects;
      int[] oldRefCounts = this.refCounts;
      this.freeHint = oldObjects.length;
      this.objects = new Object[oldObjects.length + 5000];
      this.refCounts = new int[oldObjects.length + 5000];
      System.arraycopy(oldObjects, 0, this.objects, 0, oldObjects.length);
      System.arraycopy(oldRefCounts, 0, this.refCounts, 0, oldObjects.length);
      return this.addObject(value);
   }

   /**
    * Lowers the count by one. At zero, releaseObject releases what the object holds, then the slot
    * is cleared and freeHint moves down so the slot is reused. Index 0 (null) and negative values
    * are ignored.
    */
   void releaseRef(final int index) {
      if(index > 0) {
         --this.refCounts[index];
         if(this.refCounts[index] == 0) {
            this.releaseObject(this.objects[index]);
            this.objects[index] = null;
            if(index < this.freeHint) {
               this.freeHint = index;
            }
         }
      }

   }

   /**
    * A Bookmark with elements is a reference array, and each element loses one count, which can
    * free nested arrays in turn. A Bookmark without elements is an image wrapper and drops its
    * image. Errors during release are swallowed.
    */
   void releaseObject(final Object released) {
      try {
         if(released instanceof Bookmark) {
            Bookmark bookmark = (Bookmark)released;
            if(bookmark.elements != null) {
               this.releaseElements(bookmark);
            } else {
               bookmark.image = null;
               System.gc();
            }
         }
      } catch (Throwable e) {
      }

   }

   /**
    * Elements holding 0 are null references, which releaseRef ignores.
    */
   void releaseElements(final Bookmark elementContainer) {
      for(int i = 0; i < elementContainer.elements.length; ++i) {
         this.releaseRef(elementContainer.elements[i]);
      }

   }

   /**
    * Writes one slot and, for a reference, raises its count. When the arrays are full, the first
    * write throws before the increment. The handler grows both arrays by 2000 and retries, so the
    * count is raised only once.
    */
   void pushSlot(final int value, final int type) {
      try {
         this.stackValues[this.stackTop] = value;
         this.stackTypes[this.stackTop] = type;
         if(type == 2) {
            ++this.refCounts[value];
         }

         ++this.stackTop;
      } catch (Throwable e) {
         int[] oldValues = this.stackValues;
         int[] oldTypes = this.stackTypes;
         this.stackValues = new int[oldValues.length + 2000];
         this.stackTypes = new int[oldTypes.length + 2000];
         System.arraycopy(oldValues, 0, this.stackValues, 0, oldValues.length);
         System.arraycopy(oldTypes, 0, this.stackTypes, 0, oldTypes.length);
         this.pushSlot(value, type);
      }

   }

   /**
    * Pushes the high word first, then the low word, both typed 1. popLong takes them back in the
    * reverse order.
    */
   void pushLong(final long value) {
      this.pushSlot((int)(value >> 32), 1);
      this.pushSlot((int)value, 1);
   }

   /**
    * Takes the top slot. For a reference the slot is zeroed but the count is not lowered. The
    * caller now holds that count and must release it or move it into a local, field or array.
    */
   int popInt() {
      --this.stackTop;
      if(this.stackTypes[this.stackTop] == 2) {
         int value = this.stackValues[this.stackTop];
         this.stackValues[this.stackTop] = 0;
         this.stackTypes[this.stackTop] = 0;
         return value;
      } else {
         return this.stackValues[this.stackTop];
      }
   }

   /**
    * The low word comes off first. Masking with 4294967295L stops sign extension; for example,
    * high 1 and low -1 give 0x1FFFFFFFF.
    */
   long popLong() {
      long low = this.popInt() & 4294967295L;
      long high = this.popInt() & 4294967295L;
      return high << 32 | low;
   }

   /**
    * Locals live at localsBase + index on the shared stack. Copying a reference slot through
    * pushSlot raises its count, so the local keeps its own.
    */
   void loadLocal(final int localIndex) {
      int slot = localIndex + this.currentFrame.localsBase;
      this.pushSlot(this.stackValues[slot], this.stackTypes[slot]);
   }

   /**
    * A long local occupies slot (high word) and slot+1 (low word), the same layout storeLocal
    * writes for lstore.
    */
   void loadLocalLong(final int localIndex) {
      int slot = localIndex + this.currentFrame.localsBase;
      this.pushLong((this.stackValues[slot] & 4294967295L) << 32 | this.stackValues[slot + 1] & 4294967295L);
   }

   /**
    * Releases the reference the local held, then stores. A new reference gets a count of its own,
    * so a caller that popped it with popInt releases it afterwards; the net effect is a move from
    * stack to local.
    */
   void storeLocal(final int index, final int value, final int type) {
      int i = index + this.currentFrame.localsBase;
      if(this.stackTypes[i] == 2 && this.stackValues[i] > 0) {
         this.releaseRef(this.stackValues[i]);
      }

      this.stackValues[i] = value;
      this.stackTypes[i] = type;
      if(type == 2 && value > 0) {
         ++this.refCounts[value];
      }

   }

   /**
    * Pushes a frame for the first method with this name and descriptor; its arguments must already
    * be on the stack. With no match nothing happens, and execute keeps whatever frame is current.
    */
   void invokeByName(final String methodName, final String methodDesc) {
      for(int i = 0; i < this.methods.length; ++i) {
         FieldInfo method = this.methods[i];
         if(method.name.equals(methodName) && method.descriptor.equals(methodDesc)) {
            this.enterFrame(method);
            break;
         }
      }

   }

   /**
    * The arguments already on the stack become the first locals: localsBase is stackTop minus
    * their slot count, and stackTop then moves past the remaining locals. Example: an instance
    * method (I)V with maxLocals 3 has argc 2, so with stackTop 10 its locals start at 8 and
    * stackTop becomes 11.
    */
   void enterFrame(FieldInfo method) {
      int argc = countArgSlots(method.descriptor);
      // instance methods also take the receiver
      if((method.slotIndex & 8) <= 0) {
         ++argc;
      }

      ++this.frameDepth;
      this.currentFrame = new FieldInfo(method, this.stackTop - argc);
      this.frames[this.frameDepth] = this.currentFrame;
      this.stackTop += method.maxLocals - argc;
   }

   /**
    * Popping the last frame leaves currentFrame null, which makes execute return 2.
    */
   void exitFrame() {
      this.frames[this.frameDepth] = null;
      --this.frameDepth;
      if(this.frameDepth < 0) {
         this.currentFrame = null;
      } else {
         this.currentFrame = this.frames[this.frameDepth];
      }

   }

   /**
    * Calls with no arguments on the stack. execute runs until the frame stack empties or a
    * built-in call stops it.
    */
   void runMethod(final String methodName, final String methodDesc) {
      this.invokeByName(methodName, methodDesc);
      this.execute(-1, false);
   }

   /**
    * Registers this VM as an object and returns its handle with a count of 0.
    */
   int storeSelf(final String name) {
      return this.addObject(this);
   }

   int newArray(final int[] lengths, final int index, final String descriptor, final int depth) {
      int count = lengths[index];
      int arrayIndex;
      if(!descriptor.startsWith("[[")) {
         try {
            Object array = null;
            // charAt(1) is the element type after the single '['. 'L' gives a Bookmark of null
            // references, and any other letter stores a null object.
            switch(descriptor.charAt(1)) {
            case 'B':
               array = new byte[count];
               break;
            case 'C':
               array = new char[count];
               break;
            case 'I':
               array = new int[count];
               break;
            case 'J':
               array = new long[count];
               break;
            case 'L':
               array = new Bookmark(count);
               break;
            case 'S':
               array = new short[count];
               break;
            case 'Z':
               array = new boolean[count];
               break;
            default:
               break;
            }

            arrayIndex = this.addObject(array);
            ++this.refCounts[arrayIndex];
            return arrayIndex;
         } catch (Throwable e) {
            // A failed allocation, such as a negative size, yields the null reference 0.
            return 0;
         }
      } else {
         // The outer level is counted before the recursion, so the nested addObject calls cannot
         // reuse its slot.
         Bookmark outer = new Bookmark(count);
         arrayIndex = this.addObject(outer);
         ++this.refCounts[arrayIndex];

         for(int i = 0; i < count; ++i) {
            outer.elements[i] = this.newArray(lengths, index + 1, descriptor.substring(1), depth);
         }

         return arrayIndex;
      }
   }

   /**
    * Serves instance field access. objectRef is not consulted, so every instance shares this
    * class's single FieldInfo for each field. An entry that did not resolve to a field of this
    * class gives null.
    */
   FieldInfo resolveField(final int resolveIndex, final int objectRef) {
      int fieldIndex = this.resolvedIndexes[resolveIndex];
      if(fieldIndex >= 0) {
         return this.fields[fieldIndex];
      } else {
         return null;
      }
   }

   /**
    * Serves static field access. Resolved entries and the screen fields come straight from
    * resolvedIndexes. Otherwise the field is searched by name in this class and, when the
    * superclass is named Jiglet, matched against DW and DH; null when nothing matches.
    */
   FieldInfo resolveFieldRef(final int resolveIndex) {
      int fieldIndex = this.resolvedIndexes[resolveIndex];
      if(fieldIndex >= 0) {
         return this.fields[fieldIndex];
      } else if(fieldIndex == -2) {
         return this.screenWidth;
      } else if(fieldIndex == -3) {
         return this.screenHeight;
      } else {
         Bookmark entry = this.pool[resolveIndex];
         Bookmark classEntry = this.pool[entry.first];
         Bookmark classNameEntry = this.pool[classEntry.first];
         String className = (String)this.objects[classNameEntry.first];
         Bookmark nameAndType = this.pool[entry.second];
         Bookmark nameEntry = this.pool[nameAndType.first];
         Bookmark typeEntry = this.pool[nameAndType.second];
         String fieldName = (String)this.objects[nameEntry.first];
         String fieldType = (String)this.objects[typeEntry.first];
         if(this.thisClass.equals(className)) {
            FieldInfo[] candidates = this.fields;

            for(int i = 0; i < candidates.length; ++i) {
               if(candidates[i].name.equals(fieldName)) {
                  return candidates[i];
               }
            }

            if(this.superName.equals("Jiglet")) {
               if(fieldName.equals("DW")) {
                  return this.screenWidth;
               }

               if(fieldName.equals("DH")) {
                  return this.screenHeight;
               }
            }
         }

         return null;
      }
   }

   /**
    * Runs built-in call funcId (300 to 419). Arguments are popped last first, and references are
    * released once their Java object has been read out of objects. -1 lets execute go on; any
    * other value is returned from execute unchanged, for example 6 after repaint, 2 after exit and
    * 9 after a granted requestAccess.
    */
   int platformCall(final int funcId) {
      switch(funcId) {
      case 300: {
         int blue = this.stackValues[--this.stackTop];
         int green = this.stackValues[--this.stackTop];
         int red = this.stackValues[--this.stackTop];
         // Packs the components: red into bits 16-23, green 8-15 and blue 0-7. For example, 255,
         // 128 and 0 give 0xFF8000.
         this.graphics.setColor(red << 16 | green << 8 | blue);
         break;
      }
      case 301: {
         int color = this.stackValues[--this.stackTop];
         this.graphics.setColor(color);
         break;
      }
      case 302: {
         int blue = this.stackValues[--this.stackTop];
         int green = this.stackValues[--this.stackTop];
         int red = this.stackValues[--this.stackTop];
         // rgb writes the packed value straight into the slot just freed, typed as an int.
         this.stackValues[this.stackTop] = red << 16 | green << 8 | blue;
         this.stackTypes[this.stackTop] = 0;
         ++this.stackTop;
         break;
      }
      case 303: {
         int y = this.stackValues[--this.stackTop];
         int x = this.stackValues[--this.stackTop];
         int textRef = this.popInt();
         // x is moved right by one, and y down by textBaseOffset of the current font, before
         // drawing.
         BrowserCanvas.drawText(this.graphics, (String)this.objects[textRef], x + 1, y + this.textBaseOffset);
         this.releaseRef(textRef);
         break;
      }
      case 304: {
         int y2 = this.stackValues[--this.stackTop];
         int x2 = this.stackValues[--this.stackTop];
         int y1 = this.stackValues[--this.stackTop];
         int x1 = this.stackValues[--this.stackTop];
         this.graphics.drawLine(x1, y1, x2, y2);
         break;
      }
      case 305: {
         int height = this.stackValues[--this.stackTop];
         int width = this.stackValues[--this.stackTop];
         int y = this.stackValues[--this.stackTop];
         int x = this.stackValues[--this.stackTop];
         this.graphics.drawRect(x, y, width, height);
         break;
      }
      case 306: {
         int height = this.stackValues[--this.stackTop];
         int width = this.stackValues[--this.stackTop];
         int y = this.stackValues[--this.stackTop];
         int x = this.stackValues[--this.stackTop];
         this.graphics.fillRect(x, y, width, height);
         break;
      }
      case 307: {
         int arcAngle = this.stackValues[--this.stackTop];
         int startAngle = this.stackValues[--this.stackTop];
         int height = this.stackValues[--this.stackTop];
         int width = this.stackValues[--this.stackTop];
         int y = this.stackValues[--this.stackTop];
         int x = this.stackValues[--this.stackTop];
         this.graphics.drawArc(x, y, width, height, startAngle, arcAngle);
         break;
      }
      case 308: {
         int arcAngle = this.stackValues[--this.stackTop];
         int startAngle = this.stackValues[--this.stackTop];
         int height = this.stackValues[--this.stackTop];
         int width = this.stackValues[--this.stackTop];
         int y = this.stackValues[--this.stackTop];
         int x = this.stackValues[--this.stackTop];
         this.graphics.fillArc(x, y, width, height, startAngle, arcAngle);
         break;
      }
      case 309:
         // Stores the new origin, then re-applies the clip in the new coordinates. The stored clip
         // is absolute, so the origin is subtracted; with no clip set, settings[0] by settings[1]
         // from the absolute corner is used.
         this.originY = this.stackValues[--this.stackTop];
         this.originX = this.stackValues[--this.stackTop];
         BrowserCanvas.translateTo(this.graphics, this.originX, this.originY);
         if(this.clipWidth < 0) {
            this.graphics.setClip(this.clipX - this.originX, this.clipY - this.originY, BrowserCanvas.settings[0], BrowserCanvas.settings[1]);
         } else {
            this.graphics.setClip(this.clipX - this.originX, this.clipY - this.originY, this.clipWidth, this.clipHeight);
         }
         break;
      case 310:
         // The clip is applied in current coordinates, then kept in absolute ones by adding the
         // origin. Example: origin (10, 5) and setClip(0, 0, 20, 20) store clipX 10 and clipY 5.
         this.clipHeight = this.stackValues[--this.stackTop];
         this.clipWidth = this.stackValues[--this.stackTop];
         this.clipY = this.stackValues[--this.stackTop];
         this.clipX = this.stackValues[--this.stackTop];
         this.graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
         this.clipX += this.originX;
         this.clipY += this.originY;
         break;
      case 311:
         // Clears the stored clip. The full area is expressed in translated coordinates by
         // subtracting the origin.
         this.clipX = 0;
         this.clipY = 0;
         this.clipWidth = -1;
         this.clipHeight = -1;
         this.graphics.setClip(-this.originX, -this.originY, BrowserCanvas.settings[0], BrowserCanvas.settings[1]);
         break;
      case 312: {
         int height = this.stackValues[--this.stackTop];
         int width = this.stackValues[--this.stackTop];
         int y = this.stackValues[--this.stackTop];
         int x = this.stackValues[--this.stackTop];
         this.canvas.drawSunkenBox(x, y, width, height);
         break;
      }
      case 313: {
         int height = this.stackValues[--this.stackTop];
         int width = this.stackValues[--this.stackTop];
         int y = this.stackValues[--this.stackTop];
         int x = this.stackValues[--this.stackTop];
         this.canvas.drawPanel(x, y, width, height);
         break;
      }
      // drawImage and drawIcon share this path. The Bookmark's image is drawn with its top-left
      // corner at x, y.
      case 314:
      case 315: {
         int y = this.stackValues[--this.stackTop];
         int x = this.stackValues[--this.stackTop];
         int imageRef = this.popInt();
         Bookmark image = (Bookmark)this.objects[imageRef];
         this.graphics.drawImage(image.image, x, y, Graphics.LEFT|Graphics.TOP);
         this.releaseRef(imageRef);
         break;
      }
      case 316:
         // Pops and releases one reference, marks a partial repaint, and returns 6 so execute
         // hands control back to its caller.
         this.releaseRef(this.stackValues[--this.stackTop]);
         this.fullRepaint = false;
         return 6;
      case 317:
         // Like repaint, but marks a full repaint.
         this.releaseRef(this.stackValues[--this.stackTop]);
         this.fullRepaint = true;
         return 6;
      case 319:
         // exit makes execute return 2, the same code as an emptied frame stack.
         return 2;
      case 320:
      case 321: {
         int sizeIndex = 0;
         // setFont clamps the size index to 0..2 and picks the monospace plain font with
         // BrowserCanvas.fontSizeIds at that index.
         if(funcId == 320) {
            sizeIndex = this.popInt();
            if(sizeIndex < 0) {
               sizeIndex = 0;
            }

            if(sizeIndex > 2) {
               sizeIndex = 2;
            }

            this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, BrowserCanvas.fontSizeIds[sizeIndex]);
         } else {
            int height = this.popInt();

            // Keeps the last fontSizes entry that is not above the requested height, or index 0 if
            // none is. For example, sizes {10, 12, 16} and height 13 give index 1. The height of
            // the font actually chosen is pushed.
            for(int i = 0; i < BrowserCanvas.fontSizes.length; ++i) {
               if(BrowserCanvas.fontSizes[i] <= height) {
                  sizeIndex = i;
               }
            }

            this.font = BrowserCanvas.getFont(BrowserCanvas.fontSizes[sizeIndex]);
            this.pushSlot(this.font.getHeight(), 0);
         }

         try {
            this.graphics.setFont(this.font);
            // The baseline offset follows the same index, so drawString's y shift matches the new
            // font.
            this.textBaseOffset = BrowserCanvas.offsets[sizeIndex];
         } catch (Throwable e) {
         }
         break;
      }
      case 322: {
         // The arguments come off as maxWidth, count, begin and then the string;
         // BrowserCanvas.fitText computes the result.
         int maxWidth = this.stackValues[--this.stackTop];
         int count = this.stackValues[--this.stackTop];
         int begin = this.stackValues[--this.stackTop];
         int textRef = this.popInt();
         String text = (String)this.objects[textRef];
         this.releaseRef(textRef);
         this.pushSlot(BrowserCanvas.fitText(this.font, text, begin, count, maxWidth), 0);
         break;
      }
      case 323: {
         int textRef = this.popInt();
         String text = (String)this.objects[textRef];
         this.releaseRef(textRef);
         this.pushSlot(this.font.stringWidth(text), 0);
         break;
      }
      case 324:
         this.pushSlot(this.font.getHeight(), 0);
         break;
      case 325:
         // The array stored is BrowserCanvas.fontSizes itself, so the plug-in reads the host's own
         // table.
         this.pushSlot(this.addObject(BrowserCanvas.fontSizes), 2);
         break;
      case 326: {
         // params[8] is the read index of the event ring in sharedSlots[9]. Queued events are
         // returned first, and the ring counts as empty when the read index equals params[7].
         int[] params = (int[])this.sharedSlots[1];
         if(params[8] != params[7]) {
            int[] events = (int[])this.sharedSlots[9];
            this.pushSlot(events[params[8]], 0);
            // The read index wraps at the ring length; for example, 4 with length 5 becomes 0.
            params[8] = (params[8] + 1) % events.length;
            break;
         }

         int key = this.canvas.getKeyPressed();
         // Key 22 also resets the game keys before it is returned.
         if(key == 22) {
            this.canvas.resetGameKeys();
         }

         this.pushSlot(key, 0);
         break;
      }
      case 327:
         this.canvas.resetGameKeys();
         break;
      case 328:
         // Marks settings[13] as waiting and polls every 100 ms until something stores a
         // non-negative key there; that key is pushed.
         BrowserCanvas.settings[13] = -1;

         while(BrowserCanvas.settings[13] < 0) {
            try {
               Thread.sleep(100L);
            } catch (Throwable e) {
            }

            // A yield request ends the wait. -1 is pushed as the call's result so the plug-in
            // resumes after the invoke, and 1 is returned from execute.
            if(this.yieldRequested) {
               this.pushSlot(-1, 0);
               this.yieldRequested = false;
               return 1;
            }
         }

         this.pushSlot(BrowserCanvas.settings[13], 0);
         break;
      case 329:
         this.pushSlot(this.canvas.getKeyMask(), 0);
         break;
      case 330: {
         int bit = this.stackValues[--this.stackTop];
         // Tests bit number bit of the current key mask and pushes 1 when it is set, 0 otherwise.
         if((this.canvas.getKeyMask() & 1 << bit) > 0) {
            this.stackValues[this.stackTop] = 1;
            this.stackTypes[this.stackTop] = 0;
            ++this.stackTop;
         } else {
            this.stackValues[this.stackTop] = 0;
            this.stackTypes[this.stackTop] = 0;
            ++this.stackTop;
         }
         break;
      }
      case 331: {
         int labelRef = this.popInt();
         String label = (String)this.objects[labelRef];
         this.releaseRef(labelRef);
         this.canvas.setSoftLabels(BrowserCanvas.strings[12], label);
         ((String[])this.sharedSlots[2])[0] = label;
         break;
      }
      case 332: {
         int value = this.stackValues[--this.stackTop];
         // The field number is popped after the value and mapped to a Calendar field by
         // toCalendarField.
         int field = toCalendarField(this.popInt());
         this.calendar.set(field, value);
         break;
      }
      case 333: {
         int field = toCalendarField(this.popInt());
         this.pushSlot(this.calendar.get(field), 0);
         break;
      }
      case 334:
         // The calendar's time is pushed as a long, in two slots.
         this.pushLong(this.calendar.getTime().getTime());
         break;
      case 335: {
         long millis = this.popLong();
         // The long popped is milliseconds since the epoch, as Date expects.
         this.calendar.setTime(new Date(millis));
         break;
      }
      case 336: {
         int bound = this.stackValues[--this.stackTop];
         // Masking keeps 24 bits, so the remainder lies in 0..bound-1. Example: 0x123456 (1193046)
         // with bound 10 gives 6. A bound of 0 throws ArithmeticException out of execute.
         int value = (random.nextInt() & 16777215) % bound;
         this.stackValues[this.stackTop] = value;
         this.stackTypes[this.stackTop] = 0;
         ++this.stackTop;
         break;
      }
      case 337:
         this.pushLong(System.currentTimeMillis());
         break;
      case 338: {
         // Arguments come off as length, destPos, dest, srcPos and then src, the reverse of the
         // call order.
         int length = this.stackValues[--this.stackTop];
         int destPos = this.stackValues[--this.stackTop];
         int destRef = this.popInt();
         int srcPos = this.stackValues[--this.stackTop];
         int srcRef = this.popInt();
         Object src = this.objects[srcRef];
         Object dest = this.objects[destRef];
         if(src instanceof Bookmark) {
            Bookmark srcArray = (Bookmark)src;
            Bookmark destArray = (Bookmark)dest;
            // Both ranges are copied out first, so a copy within one array whose ranges overlap
            // still reads the old contents.
            int[] copied = new int[length];
            int[] replaced = new int[length];

            for(int i = 0; i < length; ++i) {
               copied[i] = srcArray.elements[i + srcPos];
               replaced[i] = destArray.elements[i + destPos];
            }

            // New elements are counted before the replaced ones are released. A reference that is
            // both copied in and replaced never drops to zero in between.
            for(int i = 0; i < length; ++i) {
               destArray.elements[i + destPos] = copied[i];
               if(destArray.elements[i + destPos] > 0) {
                  ++this.refCounts[destArray.elements[i + destPos]];
               }
            }

            for(int i = 0; i < length; ++i) {
               if(replaced[i] > 0) {
                  this.releaseRef(replaced[i]);
               }
            }
         } else {
            // Primitive arrays use System.arraycopy directly; no counts are involved.
            System.arraycopy(src, srcPos, dest, destPos, length);
         }

         this.releaseRef(srcRef);
         this.releaseRef(destRef);
         break;
      }
      case 339:
         // The table-3 <init>()V releases the reference it is given and does nothing else.
         this.releaseRef(this.popInt());
         break;
      case 340:
         // Drops its int argument.
         this.popInt();
         break;
      case 341:
         try {
            Thread.sleep(this.popInt());
         } catch (Throwable e) {
         }
         break;
      case 342:
         System.gc();
         break;
      case 343:
         // freeMemory is cut to an int before it is pushed.
         this.pushSlot((int)Runtime.getRuntime().freeMemory(), 0);
         break;
      case 344: {
         int nameRef = this.popInt();
         String name = (String)this.objects[nameRef];
         try {
            // Pushes the bytes of the named jar entry. An exception while reading pushes the null
            // reference 0.
            this.pushSlot(this.addObject(readJarEntry(this.jar, name)), 2);
         } catch (Throwable e) {
            this.pushSlot(0, 0);
         }

         this.releaseRef(nameRef);
         break;
      }
      case 345:
      case 346: {
         int nameRef = this.popInt();
         String name = (String)this.objects[nameRef];
         try {
            byte[] bytes = readJarEntry(this.jar, name);
            Bookmark image = new Bookmark();
            // A missing entry gives null bytes, whose length throws. The catch then pushes 0, the
            // same as for data that is not a valid image.
            image.image = Image.createImage(bytes, 0, bytes.length);
            this.pushSlot(this.addObject(image), 2);
         } catch (Throwable e) {
            this.pushSlot(0, 0);
         }

         this.releaseRef(nameRef);
         break;
      }
      case 347: {
         int bytesRef = this.popInt();
         byte[] bytes = (byte[])this.objects[bytesRef];
         try {
            Bookmark image = new Bookmark();
            image.image = Image.createImage(bytes, 0, bytes.length);
            this.pushSlot(this.addObject(image), 2);
         } catch (Throwable e) {
            this.pushSlot(0, 0);
         }

         this.releaseRef(bytesRef);
         break;
      }
      case 348: {
         Bookmark image = new Bookmark();
         // Wraps the host's background in a fresh Bookmark. Releasing the wrapper later drops only
         // the wrapper's image field, not the background itself.
         image.image = BrowserCanvas.background;
         this.pushSlot(this.addObject(image), 2);
         break;
      }
      case 349:
      case 350: {
         int sourceRef = this.popInt();
         try {
            byte[] data;
            if(funcId == 349) {
               String name = (String)this.objects[sourceRef];
               data = readJarEntry(this.jar, name);
            } else {
               data = (byte[])this.objects[sourceRef];
            }

            // header prefix and content type pairs
            String[] signatures = new String[]{"MMM", "application/x-smaf", "MThd", "audio/midi", "RIFF", "application/x-wav"};
            // The first four bytes are read as text; data shorter than that throws and 0 is
            // pushed. A header that matches no prefix is played as audio/mp4.
            String header = new String(data, 0, 4);
            String contentType = "audio/mp4";

            for(int i = 0; i < signatures.length; i += 2) {
               if(header.startsWith(signatures[i])) {
                  contentType = signatures[i + 1];
                  break;
               }
            }

            // The Player object itself goes into objects; play later reads it back from there.
            this.pushSlot(this.addObject(Manager.createPlayer(new ByteArrayInputStream(data), contentType)), 2);
         } catch (Throwable e) {
            this.pushSlot(0, 0);
         }

         this.releaseRef(sourceRef);
         break;
      }
      case 351:
      case 356: {
         int length = this.stackValues[--this.stackTop];
         int offset = this.stackValues[--this.stackTop];
         // The range must lie inside the window: offset and length non-negative and offset +
         // length at most dataLength. Built-in plug-ins skip the record read.
         if(length >= 0 && offset >= 0 && offset + length <= this.dataLength) {
            byte[] bytes = null;
            if(!this.pluginData.builtIn) {
               bytes = BrowserCanvas.readRecord(this.dataOffset + offset, length);
            }

            if(bytes != null) {
               this.pushSlot(this.addObject(bytes), 2);
               break;
            }
         }

         // An out-of-window range, a built-in plug-in or a failed read all give a fresh
         // zero-filled array of the requested length.
         this.pushSlot(this.addObject(new byte[length]), 2);
         break;
      }
      case 352:
      case 357: {
         // The byte array is popped before the offset because it is the last argument.
         int bytesRef = this.popInt();
         int offset = this.stackValues[--this.stackTop];
         byte[] bytes = (byte[])this.objects[bytesRef];
         this.releaseRef(bytesRef);
         // A write must fit inside the window. It is committed right after, and 1 is pushed only
         // when writeRecord reported success.
         if(bytes != null && offset >= 0 && offset + bytes.length <= this.dataLength) {
            boolean written = false;
            if(!this.pluginData.builtIn) {
               written = BrowserCanvas.writeRecord(this.dataOffset + offset, bytes);
               BrowserCanvas.commitRecords();
            }

            if(written) {
               this.stackValues[this.stackTop] = 1;
               this.stackTypes[this.stackTop] = 0;
               ++this.stackTop;
            } else {
               this.stackValues[this.stackTop] = 0;
               this.stackTypes[this.stackTop] = 0;
               ++this.stackTop;
            }
         } else {
            this.stackValues[this.stackTop] = 0;
            this.stackTypes[this.stackTop] = 0;
            ++this.stackTop;
         }
         break;
      }
      case 353:
      case 358:
         // Reports the window length set by setDataWindow or resizeData, not what is stored.
         this.pushSlot(this.dataLength, 0);
         break;
      case 354:
      case 360: {
         int newSize = this.popInt();
         if(newSize >= 0 && !this.pluginData.builtIn) {
            int ownIndex = -1;
            int sizeBefore = 0;
            int totalSize = 0;

            // sizeBefore adds up the jar and data sizes of non-built-in plug-ins listed before
            // this one. totalSize adds up those sizes for all non-built-in plug-ins.
            for(int i = 0; i < BrowserCanvas.plugins.length; ++i) {
               if(ownIndex < 0) {
                  if(this.pluginData.id == BrowserCanvas.plugins[i].id) {
                     ownIndex = i;
                  } else if(!BrowserCanvas.plugins[i].builtIn) {
                     sizeBefore += BrowserCanvas.plugins[i].jarSize + BrowserCanvas.plugins[i].dataSize;
                  }
               }

               if(!BrowserCanvas.plugins[i].builtIn) {
                  totalSize += BrowserCanvas.plugins[i].jarSize + BrowserCanvas.plugins[i].dataSize;
               }
            }

            // Example: plug-in A uses 1000+200, this one 500+100 and C 300+0. Then sizeBefore is
            // 1200, totalSize 2100 and ownEnd 1800; newSize 150 gives growth 50.
            int growth = newSize - this.dataLength;
            // After the change, the non-built-in plug-ins together must stay under 204800 bytes.
            if(totalSize + growth < 204800) {
               int ownEnd = sizeBefore + this.pluginData.jarSize + this.pluginData.dataSize;
               // move the data of the following plugins
               BrowserCanvas.writeRecord(165260 + ownEnd + growth, BrowserCanvas.readRecord(165260 + ownEnd, totalSize - ownEnd));
               // Growth is zero-filled at the old end. When shrinking, the moved data alone closes
               // the gap.
               if(growth > 0) {
                  BrowserCanvas.writeRecord(165260 + ownEnd, new byte[growth]);
               }

               // On success 1 is pushed, both this window and the plugin record take the new size,
               // and the plugin list is saved and the VMs refreshed. Returning -1 lets execute
               // continue.
               this.pushSlot(1, 0);
               this.dataLength = newSize;
               this.pluginData.dataSize = newSize;
               BrowserCanvas.savePlugins(true);
               this.canvas.refreshVms();
               return -1;
            }
         }

         // A negative size, a built-in plug-in or exceeding the limit pushes 0 and changes
         // nothing.
         this.pushSlot(0, 0);
         break;
      }
      case 355:
      case 361: {
         if(this.pluginData.builtIn) {
            break;
         }

         // Sums jar and data sizes of every non-built-in plug-in; the difference from 204800 is
         // pushed.
         int usedSize = 0;

         for(int i = 0; i < BrowserCanvas.plugins.length; ++i) {
            if(!BrowserCanvas.plugins[i].builtIn) {
               usedSize += BrowserCanvas.plugins[i].jarSize + BrowserCanvas.plugins[i].dataSize;
            }
         }

         this.pushSlot(204800 - usedSize, 0);
         break;
      }
      case 362: {
         int feature = this.popInt();
         int supported = 0;
         // Features 1 and 2 always report 0. Feature 3 needs settings[97] and settings[98] both
         // positive, and feature 4 needs settings[96] positive.
         if(feature != 1 && feature != 2) {
            if(feature == 3) {
               if(BrowserCanvas.settings[97] > 0 && BrowserCanvas.settings[98] > 0) {
                  supported = 1;
               }
            } else if(feature == 4 && BrowserCanvas.settings[96] > 0) {
               supported = 1;
            }
         }

         this.pushSlot(supported, 0);
         break;
      }
      case 363:
         // These calls only push a constant 0.
         this.pushSlot(0, 0);
         break;
      case 364:
         this.pushSlot(0, 0);
         break;
      case 365: {
         int inputMode = this.stackValues[--this.stackTop];
         int titleRef = this.popInt();
         String title = (String)this.objects[titleRef];
         this.releaseRef(titleRef);
         // Modes 0, 1 and 2 map to the NUMERIC, URL and ANY constraints. Any other value is passed
         // to promptText as a raw constraint.
         if(inputMode == 0) {
            inputMode = TextField.NUMERIC;
         } else if(inputMode == 1) {
            inputMode = TextField.URL;
         } else if(inputMode == 2) {
            inputMode = TextField.ANY;
         }

         String result = this.canvas.promptText(title, inputMode);
         // A null answer becomes the null reference 0. The game keys are reset afterwards,
         // whatever the outcome.
         if(result != null) {
            this.pushSlot(this.addObject(result), 2);
         } else {
            this.pushSlot(0, 0);
         }

         this.canvas.resetGameKeys();
         break;
      }
      case 366: {
         int textRef = this.popInt();
         String text = (String)this.objects[textRef];
         this.releaseRef(textRef);
         // The encoded copy is pushed as a new string; the argument's reference has already been
         // released.
         this.pushSlot(this.addObject(BrowserCanvas.urlEncode(text)), 2);
         break;
      }
      case 367: {
         int textRef = this.popInt();
         String text = (String)this.objects[textRef];
         this.releaseRef(textRef);
         // The title only goes to sharedSlots[0]; the host reads it from there.
         this.sharedSlots[0] = text;
         break;
      }
      case 368:
         // Pushes the launchMode given to the constructor.
         this.pushSlot(this.launchMode, 0);
         break;
      case 369:
      case 370: {
         // The (Ljava/lang/Object;I)V form drops its int argument before taking the player.
         if(funcId == 370) {
            this.popInt();
         }

         int playerRef = this.popInt();
         try {
            // startTime is cleared first, so getPlayTime reports 0 if anything below fails.
            this.startTime = 0L;

            try {
               player.close();
            } catch (Throwable e) {
            }

            player = null;
            player = (Player)this.objects[playerRef];
            // The player is realized, then prefetched, only as far as its current state needs, and
            // then started.
            if(player.getState() == Player.UNREALIZED) {
               player.realize();
            }

            if(player.getState() == Player.REALIZED) {
               player.prefetch();
            }

            // The level stored by setVolume is applied before start, so each new player begins at
            // the last level.
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            volumeControl.setLevel(volumeLevel);
            player.start();
            this.startTime = System.currentTimeMillis();
            this.releaseRef(playerRef);
         } catch (Throwable e) {
         }
         break;
      }
      case 371:
      case 372: {
         // The (II)V form drops its second int.
         if(funcId == 372) {
            this.popInt();
         }

         int level = this.popInt();
         if(level < 0) {
            level = 0;
         }

         try {
            // volumeLevel is assigned before the control is touched. The level is therefore kept
            // for the next player even when no player exists yet.
            volumeLevel = level;
            volumeControl.setLevel(volumeLevel);
         } catch (Throwable e) {
         }
         break;
      }
      case 373: {
         int duration = this.popInt();
         // The duration goes both to BrowserCanvas.vibrate and to the display; a failure of the
         // display call is ignored.
         BrowserCanvas.vibrate(duration);

         try {
            BrowserCanvas.display.vibrate(duration);
         } catch (Throwable e) {
         }
         break;
      }
      case 374:
         this.pushSlot(lastValue, 0);
         break;
      case 375:
      case 376:
         if(funcId == 376) {
            this.popInt();
         }

         if(this.startTime > 0L) {
            this.pushSlot((int)(System.currentTimeMillis() - this.startTime), 0);
         } else {
            this.pushSlot(0, 0);
         }
         break;
      case 377:
         try {
            int second = this.popInt();
            int first = this.popInt();
            // Passes the two ints to BrowserCanvas.readBytes with fixed 0, 1 and false. A null
            // result or an exception gives 0.
            byte[] bytes = BrowserCanvas.readBytes(first, second, 0, 1, false);
            if(bytes == null) {
               this.pushSlot(0, 0);
            } else {
               this.pushSlot(this.addObject(bytes), 2);
            }
         } catch (Throwable e) {
            this.pushSlot(0, 0);
         }
         break;
      case 378:
         this.pushSlot(0, 0);
         break;
      case 379:
      case 380:
         try {
            byte[] body = null;
            // httpPost has a body argument that httpGet lacks. A null body reference leaves body
            // null.
            if(funcId == 380) {
               int bodyRef = this.popInt();
               if(bodyRef > 0) {
                  body = (byte[])this.objects[bodyRef];
                  this.releaseRef(bodyRef);
               }
            }

            int urlRef = this.popInt();
            String url = (String)this.objects[urlRef];
            this.releaseRef(urlRef);
            // only the own host or the allowed prefix
            int hostEnd = this.baseUrl.indexOf('/', 10);
            if(!url.startsWith(this.baseUrl.substring(0, hostEnd + 1)) && !url.startsWith(BrowserCanvas.strings[630])) {
               this.pushSlot(0, 0);
               break;
            }

            // fetchResource is called with 13 and a null third argument. Returned bytes are
            // pushed, and null or any exception gives 0.
            byte[] response = this.canvas.fetchResource(13, url, null, body);
            if(response != null) {
               this.pushSlot(this.addObject(response), 2);
               break;
            }

            this.pushSlot(0, 0);
         } catch (Throwable e) {
            this.pushSlot(0, 0);
         }
         break;
      case 381:
         // Releases the reference it is given and pushes the base directory string.
         this.releaseRef(this.popInt());
         this.pushSlot(this.addObject(this.baseUrl), 2);
         break;
      case 382: {
         int bodyRef = this.popInt();
         int urlRef = this.popInt();
         // Clearing the previous reply first means getResponse pushes 0 until the new transfer
         // delivers bytes.
         this.downloadedBytes = null;
         String url = (String)this.objects[urlRef];
         byte[] body = null;
         if(bodyRef > 0) {
            body = (byte[])this.objects[bodyRef];
            this.releaseRef(bodyRef);
         }

         this.releaseRef(urlRef);
         // The same host prefix rule as httpGet applies. A rejected url pushes -1 and starts
         // nothing.
         int hostEnd = this.baseUrl.indexOf('/', 10);
         if(!url.startsWith(this.baseUrl.substring(0, hostEnd + 1)) && !url.startsWith(BrowserCanvas.strings[630])) {
            this.pushSlot(-1, 0);
            break;
         }

         // 0 is pushed and the transfer is handed to downloadResource together with sharedSlots,
         // so the call returns without waiting.
         this.pushSlot(0, 0);
         this.canvas.downloadResource(url, body, this.sharedSlots);
         break;
      }
      case 383: {
         // The int argument is ignored; the stored reply is handed over once and then cleared.
         this.popInt();
         byte[] downloaded = this.downloadedBytes;
         this.downloadedBytes = null;
         if(downloaded == null) {
            this.pushSlot(0, 0);
         } else {
            this.pushSlot(this.addObject(downloaded), 2);
         }
         break;
      }
      case 384:
         // Hands over responseBytes once; later calls push 0 until it is set again.
         if(this.responseBytes != null) {
            this.pushSlot(this.addObject(this.responseBytes), 2);
            this.responseBytes = null;
         } else {
            this.pushSlot(0, 0);
         }
         break;
      case 385: {
         int textRef = this.popInt();
         String text = (String)this.objects[textRef];
         this.releaseRef(textRef);
         try {
            // Text that is not a number pushes 0 rather than throwing.
            this.pushSlot(Integer.parseInt(text), 0);
         } catch (Throwable e) {
            this.pushSlot(0, 0);
         }
         break;
      }
      case 386: {
         int option = this.popInt();
         int textRef = this.popInt();
         String text = (String)this.objects[textRef];
         this.releaseRef(textRef);
         // settings[20] is 0 while the dialog is open and 1 afterwards. The soft labels are then
         // restored from the text that setSoftLabel stored.
         BrowserCanvas.settings[20] = 0;
         int result = this.canvas.showDialog(text, option);
         BrowserCanvas.settings[20] = 1;
         this.pushSlot(result, 0);
         String[] labels = (String[])this.sharedSlots[2];
         this.canvas.setSoftLabels(BrowserCanvas.strings[12], labels[0]);
         break;
      }
      case 387: {
         BrowserCanvas.settings[20] = 0;
         // pickItem is given 3. A null choice is pushed as reference 0, and the soft labels are
         // restored as in showMenu.
         String picked = this.canvas.pickItem(3);
         BrowserCanvas.settings[20] = 1;
         if(picked == null) {
            this.pushSlot(0, 2);
         } else {
            this.pushSlot(this.addObject(picked), 2);
         }

         String[] labels = (String[])this.sharedSlots[2];
         this.canvas.setSoftLabels(BrowserCanvas.strings[12], labels[0]);
         break;
      }
      case 388: {
         int mode = this.popInt();
         int id = this.popInt();
         int urlRef = this.popInt();
         String url = (String)this.objects[urlRef];
         this.releaseRef(urlRef);
         // Mode 1 closes the plug-in only when launchMode is not 2. In that case the current entry
         // and labels are removed before the request.
         boolean leaveApp = mode == 1 && this.launchMode != 2;
         if(url != null) {
            // Urls starting with strings[10] or strings[11] go to platformRequest as tel: plus
            // everything from index 4.
            if(url.startsWith(BrowserCanvas.strings[10])) {
               if(leaveApp) {
                  this.canvas.removeEntry(0);
                  this.canvas.clearLabels();
               }

               this.canvas.resetGameKeys();

               try {
                  String target = "tel:" + url.substring(4);
                  BrowserCanvas.midlet.platformRequest(target);
               } catch (Throwable e) {
               }

               // Mode 1 returns 8 when the plug-in is being left and 2 otherwise; any other mode
               // lets execute continue.
               if(mode == 1) {
                  if(leaveApp) {
                     return 8;
                  }

                  return 2;
               }
               break;
            }

            if(url.startsWith(BrowserCanvas.strings[11])) {
               if(leaveApp) {
                  this.canvas.removeEntry(0);
                  this.canvas.clearLabels();
               }

               this.canvas.resetGameKeys();

               try {
                  String target = "tel:" + url.substring(4);
                  BrowserCanvas.midlet.platformRequest(target);
               } catch (Throwable e) {
               }

               if(mode == 1) {
                  if(leaveApp) {
                     return 8;
                  }

                  return 2;
               }
               break;
            }

            // Urls starting with strings[469] lose their first 7 characters. If the rest starts
            // with strings[470] or strings[471], its first 17 characters are replaced by
            // messages[3]; the result is opened by the canvas.
            if(url.startsWith(BrowserCanvas.strings[469])) {
               if(leaveApp) {
                  this.canvas.removeEntry(0);
                  this.canvas.clearLabels();
               }

               this.canvas.resetGameKeys();

               try {
                  String target = url.substring(7);
                  if(target.startsWith(BrowserCanvas.strings[470]) || target.startsWith(BrowserCanvas.strings[471])) {
                     target = BrowserCanvas.messages[3] + target.substring(17);
                  }

                  this.canvas.openUrl(target, false);
               } catch (Throwable e) {
               }

               if(mode == 1) {
                  if(leaveApp) {
                     return 8;
                  }

                  return 2;
               }
               break;
            }

            this.canvas.resetGameKeys();
            // Any other url has a strings[471] prefix of 17 characters replaced by messages[3],
            // and is stored as pending for the host to open.
            if(url.startsWith(BrowserCanvas.strings[471])) {
               url = BrowserCanvas.messages[3] + url.substring(17);
            }

            this.pendingUrl = url;
            this.pendingId = id;
            this.pendingType = mode;
            // Mode 1 returns 2 and mode 2 returns 4. Other modes return 2 when launchMode is 2,
            // else 4.
            if(mode == 1) {
               return 2;
            }

            if(mode == 2) {
               return 4;
            }

            if(this.launchMode == 2) {
               return 2;
            }

            return 4;
         }
         break;
      }
      case 389: {
         int urlRef = this.popInt();
         String url = (String)this.objects[urlRef];
         this.releaseRef(urlRef);
         String name = null;

         // Searches the plugins list by sourceUrl; the first match supplies the localized name. No
         // match pushes 0.
         for(int i = 0; i < BrowserCanvas.plugins.length; ++i) {
            if(BrowserCanvas.plugins[i].sourceUrl.equals(url)) {
               name = BrowserCanvas.localizedName(BrowserCanvas.plugins[i]);
               break;
            }
         }

         if(name == null) {
            this.pushSlot(0, 2);
         } else {
            this.pushSlot(this.addObject(name), 2);
         }
         break;
      }
      case 390: {
         int urlRef = this.popInt();
         String url = (String)this.objects[urlRef];
         this.releaseRef(urlRef);
         Image icon = null;

         for(int i = 0; i < BrowserCanvas.plugins.length; ++i) {
            if(BrowserCanvas.plugins[i].sourceUrl.equals(url)) {
               icon = BrowserCanvas.plugins[i].icon;
               break;
            }
         }

         // A plug-in without an icon, or no match, falls back to BrowserCanvas.images[12].
         if(icon == null) {
            icon = BrowserCanvas.images[12];
         }

         Bookmark image = new Bookmark();
         image.image = icon;
         this.pushSlot(this.addObject(image), 2);
         break;
      }
      case 391:
         try {
            // Drops its int argument; an empty stack is tolerated by the catch.
            this.popInt();
         } catch (Throwable e) {
         }
         break;
      case 392: {
         int capability = this.popInt();
         int result = 0;
         // Capabilities 2, 3 and 4 report 1, and 6 reports settings[50]. 1, 5 and any other value
         // report 0.
         if(capability == 1) {
            result = 0;
         } else if(capability == 2) {
            result = 1;
         } else if(capability == 3) {
            result = 1;
         } else if(capability == 4) {
            result = 1;
         } else if(capability == 5) {
            result = 0;
         } else if(capability == 6) {
            result = BrowserCanvas.settings[50];
         }

         this.pushSlot(result, 0);
         break;
      }
      case 393:
         // Drops both int arguments and pushes nothing.
         this.popInt();
         this.popInt();
         break;
      case 394:
         // Pushes messages[13] as a new reference.
         this.pushSlot(this.addObject(BrowserCanvas.messages[13]), 2);
         break;
      case 396:
         // Only releases the reference it is given.
         this.releaseRef(this.popInt());
         break;
      case 397: {
         // Only feeds with a non-empty title are listed, so the first pass sizes the outer array.
         int count = 0;

         for(int i = 0; i < BrowserCanvas.feedIds.length; ++i) {
            if(BrowserCanvas.feedTitles[i].length() > 0) {
               ++count;
            }
         }

         Bookmark list = new Bookmark(count);
         int next = 0;

         for(int i = 0; i < BrowserCanvas.feedIds.length; ++i) {
            if(BrowserCanvas.feedTitles[i].length() > 0) {
               // Each row holds five strings: id, title, "1" or "0" for active, number of entries
               // and number of unread entries.
               Bookmark row = new Bookmark(5);
               row.elements[0] = this.addObject(Integer.toString(BrowserCanvas.feedIds[i]));
               // Each count is set to 1 right after addObject. addObject reuses slots with a zero
               // count, so an uncounted string could be overwritten by the next one.
               this.refCounts[row.elements[0]] = 1;
               row.elements[1] = this.addObject(BrowserCanvas.feedTitles[i]);
               this.refCounts[row.elements[1]] = 1;
               if(BrowserCanvas.feedActive[i] > 0) {
                  row.elements[2] = this.addObject("1");
               } else {
                  row.elements[2] = this.addObject("0");
               }

               this.refCounts[row.elements[2]] = 1;
               int entryCount = 0;
               int unreadCount = 0;
               int feedId = BrowserCanvas.feedIds[i];

               for(int j = 0; j < BrowserCanvas.itemFeedIds.length; ++j) {
                  // Entries with state 2 or more are left out. State 1 counts as unread, so the
                  // numbers match what getEntries lists.
                  if(BrowserCanvas.itemFeedIds[j] == feedId && BrowserCanvas.itemStates[j] < 2) {
                     ++entryCount;
                     if(BrowserCanvas.itemStates[j] == 1) {
                        ++unreadCount;
                     }
                  }
               }

               row.elements[3] = this.addObject(Integer.toString(entryCount));
               this.refCounts[row.elements[3]] = 1;
               row.elements[4] = this.addObject(Integer.toString(unreadCount));
               this.refCounts[row.elements[4]] = 1;
               list.elements[next] = this.addObject(row);
               this.refCounts[list.elements[next]] = 1;
               ++next;
            }
         }

         this.pushSlot(this.addObject(list), 2);
         break;
      }
      case 398: {
         int feedIdRef = this.popInt();
         String feedIdText = (String)this.objects[feedIdRef];
         this.releaseRef(feedIdRef);
         int count = 0;
         // The feed id arrives as text; non-numeric text throws NumberFormatException out of
         // execute.
         int feedId = Integer.parseInt(feedIdText);

         for(int i = 0; i < BrowserCanvas.itemFeedIds.length; ++i) {
            if(BrowserCanvas.itemFeedIds[i] == feedId && BrowserCanvas.itemStates[i] < 2) {
               ++count;
            }
         }

         Bookmark list = new Bookmark(count);
         int next = 0;

         // Walks the items from the end, so the last stored matching item is listed first.
         for(int i = BrowserCanvas.itemFeedIds.length - 1; i >= 0; --i) {
            if(BrowserCanvas.itemFeedIds[i] == feedId && BrowserCanvas.itemStates[i] < 2) {
               Bookmark row = new Bookmark(6);
               // itemDateTimes packs date and time into one int: 3121745 gives a date part of 312,
               // shown as 03/12, and a time part of 1745, shown as 17:45.
               int datePart = BrowserCanvas.itemDateTimes[i] / 10000;
               int timePart = BrowserCanvas.itemDateTimes[i] % 10000;
               String digits = Integer.toString(datePart);

               while(digits.length() < 4) {
                  digits = "0" + digits;
               }

               String date = digits.substring(0, 2) + '/' + digits.substring(2, 4);
               digits = Integer.toString(timePart);

               while(digits.length() < 4) {
                  digits = "0" + digits;
               }

               String time = digits.substring(0, 2) + ':' + digits.substring(2);
               row.elements[0] = this.addObject(Integer.toString(BrowserCanvas.itemIds[i]));
               this.refCounts[row.elements[0]] = 1;
               row.elements[1] = this.addObject(BrowserCanvas.itemTitles[i]);
               this.refCounts[row.elements[1]] = 1;
               row.elements[2] = this.addObject(BrowserCanvas.itemUrls[i]);
               this.refCounts[row.elements[2]] = 1;
               row.elements[3] = this.addObject(date);
               this.refCounts[row.elements[3]] = 1;
               row.elements[4] = this.addObject(time);
               this.refCounts[row.elements[4]] = 1;
               // The sixth column is "1" for state 1 and "0" for state 0.
               if(BrowserCanvas.itemStates[i] == 1) {
                  row.elements[5] = this.addObject("1");
               } else {
                  row.elements[5] = this.addObject("0");
               }

               this.refCounts[row.elements[5]] = 1;
               list.elements[next] = this.addObject(row);
               this.refCounts[list.elements[next]] = 1;
               ++next;
            }
         }

         this.pushSlot(this.addObject(list), 2);
         break;
      }
      case 399:
         // Submits through the canvas; nothing is popped or pushed.
         this.canvas.submitForm();
         break;
      case 400:
         try {
            // Setting a feed inactive clears its time. If the feed's state is positive, it is
            // moved to state 2 and its title and url are emptied, which removes it from
            // getBookmarks. Bad id text is swallowed by the catch.
            int active = this.popInt();
            int idRef = this.popInt();
            String idText = (String)this.objects[idRef];
            this.releaseRef(idRef);
            int id = Integer.parseInt(idText);

            for(int i = 0; i < BrowserCanvas.feedActive.length; ++i) {
               if(id == BrowserCanvas.feedIds[i]) {
                  if(active == 0) {
                     BrowserCanvas.feedActive[i] = 0;
                     BrowserCanvas.feedTimes[i] = 0L;
                     if(BrowserCanvas.feedStates[i] > 0) {
                        BrowserCanvas.feedStates[i] = 2;
                        BrowserCanvas.feedTitles[i] = "";
                        BrowserCanvas.feedUrls[i] = "";
                     }
                  } else {
                     BrowserCanvas.feedActive[i] = 1;
                  }
               }
            }
         } catch (Throwable e) {
         }
         break;
      case 401:
         // Removes every inactive feed, then saves the tables and commits them.
         for(int i = 0; i < BrowserCanvas.feedActive.length; ++i) {
            if(BrowserCanvas.feedActive[i] == 0) {
               this.canvas.removeFeed(i, false);
            }
         }

         BrowserCanvas.saveTables();
         BrowserCanvas.commitRecords();
         break;
      case 402: {
         int unread = this.popInt();
         int idRef = this.popInt();
         String idText = (String)this.objects[idRef];
         this.releaseRef(idRef);
         int id = Integer.parseInt(idText);

         for(int i = 0; i < BrowserCanvas.itemIds.length; ++i) {
            if(id == BrowserCanvas.itemIds[i]) {
               // Sets the first matching item to state 1 when unread is non-zero, and to 0
               // otherwise.
               if(unread == 0) {
                  BrowserCanvas.itemStates[i] = 0;
               } else {
                  BrowserCanvas.itemStates[i] = 1;
               }
               break;
            }
         }
         break;
      }
      case 403: {
         int idRef = this.popInt();
         String idText = (String)this.objects[idRef];
         this.releaseRef(idRef);
         int id = Integer.parseInt(idText);

         for(int i = 0; i < BrowserCanvas.itemIds.length; ++i) {
            if(id == BrowserCanvas.itemIds[i]) {
               // State 2 hides the item from getBookmarks counts and getEntries lists, which only
               // take states below 2.
               BrowserCanvas.itemStates[i] = 2;
               break;
            }
         }
         break;
      }
      case 404: {
         int valuesRef = this.popInt();
         int labelsRef = this.popInt();
         int receiverRef = this.popInt();
         Bookmark values = null;
         // A 0 values reference leaves every value empty. A 0 labels reference clears both shared
         // slots instead.
         if(valuesRef > 0) {
            values = (Bookmark)this.objects[valuesRef];
         }

         Bookmark labels = (Bookmark)this.objects[labelsRef];
         if(labelsRef > 0) {
            labels = (Bookmark)this.objects[labelsRef];
         }

         this.releaseRef(valuesRef);
         this.releaseRef(labelsRef);
         this.releaseRef(receiverRef);
         if(labels == null) {
            this.sharedSlots[5] = null;
            this.sharedSlots[6] = null;
            break;
         }

         String[] labelTexts = new String[labels.elements.length];

         for(int i = 0; i < labelTexts.length; ++i) {
            labelTexts[i] = (String)this.objects[labels.elements[i]];
         }

         String[] valueTexts = new String[labelTexts.length];

         // Missing values, and null strings in either array, become "". Both arrays therefore
         // reach the host with the length of the labels array.
         for(int i = 0; values != null && i < values.elements.length; ++i) {
            valueTexts[i] = (String)this.objects[values.elements[i]];
         }

         for(int i = 0; i < labelTexts.length; ++i) {
            if(labelTexts[i] == null) {
               labelTexts[i] = "";
            }

            if(valueTexts[i] == null) {
               valueTexts[i] = "";
            }
         }

         this.sharedSlots[5] = labelTexts;
         this.sharedSlots[6] = valueTexts;
         break;
      }
      case 405: {
         int index = this.popInt();
         // The palette keeps three ints per colour; for example, index 2 reads palette[6], [7] and
         // [8] as red, green and blue.
         this.pushSlot(BrowserCanvas.palette[index * 3] << 16 | BrowserCanvas.palette[index * 3 + 1] << 8 | BrowserCanvas.palette[index * 3 + 2], 0);
         break;
      }
      case 406: {
         // Packs the first 22 palette colours as 0xRRGGBB into a new int array.
         int[] colors = new int[22];

         for(int i = 0; i < 22; ++i) {
            int base = i * 3;
            colors[i] = BrowserCanvas.palette[base] << 16 | BrowserCanvas.palette[base + 1] << 8 | BrowserCanvas.palette[base + 2];
         }

         this.pushSlot(this.addObject(colors), 2);
         break;
      }
      case 407: {
         int colorsRef = this.popInt();
         int[] colors = (int[])this.objects[colorsRef];

         // Unpacks up to 22 colours; for example, 0x3366CC gives 51, 102 and 204. The palette is
         // then saved and applied.
         for(int i = 0; i < colors.length && i < 22; ++i) {
            int red = (colors[i] & 16711680) >> 16;
            int green = (colors[i] & 65280) >> 8;
            int blue = colors[i] & 255;
            BrowserCanvas.palette[i * 3] = red;
            BrowserCanvas.palette[i * 3 + 1] = green;
            BrowserCanvas.palette[i * 3 + 2] = blue;
         }

         this.canvas.saveData();
         BrowserCanvas.applyPalette(255, true);
         break;
      }
      case 408:
      case 409: {
         int textRef = this.popInt();
         String text = (String)this.objects[textRef];
         this.releaseRef(textRef);
         if(funcId == 409) {
            this.pushSlot(0, 0);
         }
         break;
      }
      case 410:
         // Drops three ints, resets the game keys, pushes 0 and sets settings[20] back to 1.
         this.popInt();
         this.popInt();
         this.popInt();
         this.canvas.resetGameKeys();
         this.pushSlot(0, 0);
         BrowserCanvas.settings[20] = 1;
         break;
      case 411:
         this.canvas.resetGameKeys();
         this.pushSlot(0, 0);
         break;
      case 412:
         // A null source pushes 0; otherwise the host's array itself is stored as the object.
         if(BrowserCanvas.compressed == null) {
            this.pushSlot(0, 0);
         } else {
            this.pushSlot(this.addObject(BrowserCanvas.compressed), 2);
         }
         break;
      case 413:
         if(BrowserCanvas.messages[26] == null) {
            this.pushSlot(0, 0);
         } else {
            this.pushSlot(this.addObject(BrowserCanvas.messages[26]), 2);
         }
         break;
      case 414:
         if(BrowserCanvas.messages[27] == null) {
            this.pushSlot(0, 0);
         } else {
            this.pushSlot(this.addObject(BrowserCanvas.messages[27]), 2);
         }
         break;
      case 415: {
         int bytesRef = this.popInt();
         // ReaderMidlet.encodeBase64 does the encoding; the byte array reference is released after
         // use.
         String encoded = ReaderMidlet.encodeBase64((byte[])this.objects[bytesRef]);
         this.releaseRef(bytesRef);
         this.pushSlot(this.addObject(encoded), 2);
         break;
      }
      case 416:
         // Drops its argument and always pushes -1.
         this.popInt();
         this.pushSlot(-1, 0);
         break;
      case 417:
         this.pushSlot(0, 0);
         break;
      case 418: {
         BrowserCanvas.settings[20] = 0;
         // A choice of 0 stores this plug-in's id in settings[135] and returns 9. Any other choice
         // lets execute continue.
         int choice = this.canvas.showDialog(BrowserCanvas.strings[632], 0);
         BrowserCanvas.settings[20] = 1;
         if(choice == 0) {
            BrowserCanvas.settings[135] = this.pluginData.id;
            return 9;
         }
         break;
      }
      case 419:
         // Pushes settings[60] unchanged.
         this.pushSlot(BrowserCanvas.settings[60], 0);
         break;
      default:
         break;
      }

      return -1;
   }

   /**
    * Maps the plug-in's field numbers to Calendar fields; for example, 12 gives MINUTE, and 4 and
    * 11 both give HOUR_OF_DAY. Unlisted numbers are passed through unchanged as Calendar field
    * numbers.
    */
   static int toCalendarField(final int applicationField) {
      switch(applicationField) {
      case 0:
         return Calendar.YEAR;
      case 1:
         return Calendar.MONTH;
      case 2:
         return Calendar.DATE;
      case 4:
      case 11:
         return Calendar.HOUR_OF_DAY;
      case 7:
         return Calendar.DAY_OF_WEEK;
      case 9:
         return Calendar.AM_PM;
      case 10:
         return Calendar.HOUR;
      case 12:
         return Calendar.MINUTE;
      case 13:
         return Calendar.SECOND;
      case 14:
         return Calendar.MILLISECOND;
      default:
         return applicationField;
      }
   }

   /**
    * Closes the shared player. A null player or a failing close is ignored.
    */
   void closePlayer() {
      try {
         player.close();
      } catch (Throwable e) {
      }

   }

   /**
    * Serves java.lang.String calls 200 to 229. The receiver is pushed first, so it is popped last.
    * Each String is read out of objects before its reference is released, so the local variable
    * keeps it usable even if the slot is freed.
    */
   void callStringOp(final int funcId) {
      switch(funcId) {
      case 200: {
         int index = this.popInt();
         int textRef = this.popInt();
         String text = (String)this.objects[textRef];
         this.releaseRef(textRef);
         // An index out of range throws StringIndexOutOfBoundsException, which leaves execute.
         this.pushSlot(text.charAt(index), 0);
         break;
      }
      case 201: {
         int argRef = this.popInt();
         int textRef = this.popInt();
         String arg = (String)this.objects[argRef];
         String text = (String)this.objects[textRef];
         this.releaseRef(argRef);
         this.releaseRef(textRef);
         this.pushSlot(text.compareTo(arg), 0);
         break;
      }
      case 202: {
         int argRef = this.popInt();
         int textRef = this.popInt();
         String arg = (String)this.objects[argRef];
         String text = (String)this.objects[textRef];
         this.releaseRef(argRef);
         this.releaseRef(textRef);
         this.pushSlot(this.addObject(text.concat(arg)), 2);
         break;
      }
      case 203: {
         int argRef = this.popInt();
         int textRef = this.popInt();
         String arg = (String)this.objects[argRef];
         String text = (String)this.objects[textRef];
         this.releaseRef(argRef);
         this.releaseRef(textRef);
         // Boolean results are pushed as 1 or 0 ints.
         if(text.endsWith(arg)) {
            this.pushSlot(1, 0);
         } else {
            this.pushSlot(0, 0);
         }
         break;
      }
      case 204: {
         int argRef = this.popInt();
         int textRef = this.popInt();
         String arg = (String)this.objects[argRef];
         String text = (String)this.objects[textRef];
         this.releaseRef(argRef);
         this.releaseRef(textRef);
         if(text.equals(arg)) {
            this.pushSlot(1, 0);
         } else {
            this.pushSlot(0, 0);
         }
         break;
      }
      case 205: {
         int textRef = this.popInt();
         String text = (String)this.objects[textRef];
         this.releaseRef(textRef);
         // Uses the platform default encoding.
         this.pushSlot(this.addObject(text.getBytes()), 2);
         break;
      }
      case 206: {
         int encodingRef = this.popInt();
         int textRef = this.popInt();
         String encoding = (String)this.objects[encodingRef];
         String text = (String)this.objects[textRef];
         this.releaseRef(encodingRef);
         this.releaseRef(textRef);

         try {
            this.pushSlot(this.addObject(text.getBytes(encoding)), 2);
         } catch (Throwable e) {
            // An unknown encoding pushes 0 instead of throwing.
            this.pushSlot(0, 0);
         }
         break;
      }
      case 207: {
         // Arguments come off as dstBegin, dst, srcEnd, srcBegin and then the string; the chars
         // are written into the plug-in's own char array.
         int dstBegin = this.popInt();
         int dstRef = this.popInt();
         int srcEnd = this.popInt();
         int srcBegin = this.popInt();
         int textRef = this.popInt();
         char[] dst = (char[])this.objects[dstRef];
         String text = (String)this.objects[textRef];
         this.releaseRef(dstRef);
         this.releaseRef(textRef);
         text.getChars(srcBegin, srcEnd, dst, dstBegin);
         break;
      }
      case 208: {
         int textRef = this.popInt();
         String text = (String)this.objects[textRef];
         this.releaseRef(textRef);
         this.pushSlot(text.hashCode(), 0);
         break;
      }
      case 209:
      case 210: {
         int fromIndex = 0;
         if(funcId == 210) {
            fromIndex = this.popInt();
         }

         int ch = this.popInt();
         int textRef = this.popInt();
         String text = (String)this.objects[textRef];
         this.releaseRef(textRef);
         // The int is cut to a char, so only characters up to 0xFFFF can be found.
         this.pushSlot(text.indexOf((char)ch, fromIndex), 0);
         break;
      }
      case 211:
      case 212: {
         int fromIndex = 0;
         if(funcId == 212) {
            fromIndex = this.popInt();
         }

         int argRef = this.popInt();
         int textRef = this.popInt();
         String arg = (String)this.objects[argRef];
         String text = (String)this.objects[textRef];
         this.releaseRef(argRef);
         this.releaseRef(textRef);
         this.pushSlot(text.indexOf(arg, fromIndex), 0);
         break;
      }
      case 213: {
         int ch = this.popInt();
         int textRef = this.popInt();
         String text = (String)this.objects[textRef];
         this.releaseRef(textRef);
         this.pushSlot(text.lastIndexOf((char)ch), 0);
         break;
      }
      case 214: {
         int fromIndex = this.popInt();
         int ch = this.popInt();
         int textRef = this.popInt();
         String text = (String)this.objects[textRef];
         this.releaseRef(textRef);
         this.pushSlot(text.lastIndexOf((char)ch, fromIndex), 0);
         break;
      }
      case 215: {
         int textRef = this.popInt();
         String text = (String)this.objects[textRef];
         this.releaseRef(textRef);
         this.pushSlot(text.length(), 0);
         break;
      }
      case 216: {
         int newChar = this.popInt();
         int oldChar = this.popInt();
         int textRef = this.popInt();
         String text = (String)this.objects[textRef];
         this.releaseRef(textRef);
         // Both char arguments are cut to 16 bits before replacing.
         this.pushSlot(this.addObject(text.replace((char)oldChar, (char)newChar)), 2);
         break;
      }
      case 217:
      case 218: {
         int offset = 0;
         // startsWith(String)Z checks at offset 0, and the (String;I)Z form pops its offset first.
         if(funcId == 218) {
            offset = this.popInt();
         }

         int prefixRef = this.popInt();
         int textRef = this.popInt();
         String prefix = (String)this.objects[prefixRef];
         String text = (String)this.objects[textRef];
         this.releaseRef(prefixRef);
         this.releaseRef(textRef);
         if(text.startsWith(prefix, offset)) {
            this.pushSlot(1, 0);
         } else {
            this.pushSlot(0, 0);
         }
         break;
      }
      case 219: {
         int beginIndex = this.popInt();
         int textRef = this.popInt();
         String text = (String)this.objects[textRef];
         this.releaseRef(textRef);
         this.pushSlot(this.addObject(text.substring(beginIndex)), 2);
         break;
      }
      case 220: {
         int endIndex = this.popInt();
         int beginIndex = this.popInt();
         int textRef = this.popInt();
         String text = (String)this.objects[textRef];
         this.releaseRef(textRef);
         this.pushSlot(this.addObject(text.substring(beginIndex, endIndex)), 2);
         break;
      }
      case 221: {
         int textRef = this.popInt();
         String text = (String)this.objects[textRef];
         this.releaseRef(textRef);
         this.pushSlot(this.addObject(text.trim()), 2);
         break;
      }
      case 222:
         // <init>()V only releases the receiver; the empty String that new placed there stays.
         this.releaseRef(this.popInt());
         break;
      // Constructors replace the object at the receiver's index in place. new put an empty String
      // there, and dup left a second copy of the index on the stack, which now refers to the built
      // string.
      case 223: {
         int bytesRef = this.popInt();
         int targetRef = this.popInt();
         byte[] bytes = (byte[])this.objects[bytesRef];
         this.releaseRef(bytesRef);
         this.releaseRef(targetRef);
         // Decodes with the platform default encoding.
         this.objects[targetRef] = new String(bytes);
         break;
      }
      case 224: {
         int length = this.popInt();
         int offset = this.popInt();
         int bytesRef = this.popInt();
         int targetRef = this.popInt();
         byte[] bytes = (byte[])this.objects[bytesRef];
         this.releaseRef(bytesRef);
         this.releaseRef(targetRef);
         this.objects[targetRef] = new String(bytes, offset, length);
         break;
      }
      case 225: {
         int encodingRef = this.popInt();
         int bytesRef = this.popInt();
         int targetRef = this.popInt();
         String encoding = (String)this.objects[encodingRef];
         byte[] bytes = (byte[])this.objects[bytesRef];
         this.releaseRef(bytesRef);
         this.releaseRef(targetRef);
         this.releaseRef(encodingRef);

         try {
            this.objects[targetRef] = new String(bytes, encoding);
         } catch (Throwable e) {
            // An unknown encoding leaves a null object at the receiver's index.
            this.objects[targetRef] = null;
         }
         break;
      }
      case 226: {
         int encodingRef = this.popInt();
         int length = this.popInt();
         int offset = this.popInt();
         int bytesRef = this.popInt();
         int targetRef = this.popInt();
         String encoding = (String)this.objects[encodingRef];
         byte[] bytes = (byte[])this.objects[bytesRef];
         this.releaseRef(bytesRef);
         this.releaseRef(targetRef);
         this.releaseRef(encodingRef);

         try {
            this.objects[targetRef] = new String(bytes, offset, length, encoding);
         } catch (Throwable e) {
            this.objects[targetRef] = null;
         }
         break;
      }
      case 227: {
         int charsRef = this.popInt();
         int targetRef = this.popInt();
         char[] chars = (char[])this.objects[charsRef];
         this.releaseRef(charsRef);
         this.releaseRef(targetRef);
         this.objects[targetRef] = new String(chars);
         break;
      }
      case 228: {
         int count = this.popInt();
         int offset = this.popInt();
         int charsRef = this.popInt();
         int targetRef = this.popInt();
         char[] chars = (char[])this.objects[charsRef];
         this.releaseRef(charsRef);
         this.releaseRef(targetRef);
         this.objects[targetRef] = new String(chars, offset, count);
         break;
      }
      case 229: {
         int sourceRef = this.popInt();
         int targetRef = this.popInt();
         String source = (String)this.objects[sourceRef];
         this.releaseRef(sourceRef);
         this.releaseRef(targetRef);
         // The slot then holds the argument's own String object; Strings cannot change, so no copy
         // is made.
         this.objects[targetRef] = source;
         break;
      }
      default:
         break;
      }

   }

   /**
    * Serves java.lang.StringBuffer calls 100 to 122. The calls that return the buffer push its
    * reference before they release the popped one, so its count never reaches zero in between.
    */
   void callStringBufferOp(final int funcId) {
      switch(funcId) {
      case 100: {
         int valueRef = this.popInt();
         int bufferRef = this.popInt();
         ((StringBuffer)this.objects[bufferRef]).append((String)this.objects[valueRef]);
         this.releaseRef(valueRef);
         this.pushSlot(bufferRef, 2);
         this.releaseRef(bufferRef);
         break;
      }
      case 101: {
         int value = this.popInt();
         int bufferRef = this.popInt();
         ((StringBuffer)this.objects[bufferRef]).append(value);
         this.pushSlot(bufferRef, 2);
         this.releaseRef(bufferRef);
         break;
      }
      case 102: {
         int value = this.popInt();
         int bufferRef = this.popInt();
         ((StringBuffer)this.objects[bufferRef]).append(value != 0);
         this.pushSlot(bufferRef, 2);
         this.releaseRef(bufferRef);
         break;
      }
      case 103: {
         int value = this.popInt();
         int bufferRef = this.popInt();
         ((StringBuffer)this.objects[bufferRef]).append((char)value);
         this.pushSlot(bufferRef, 2);
         this.releaseRef(bufferRef);
         break;
      }
      case 104: {
         // The long comes off first because it is the last argument, taking two slots.
         long value = this.popLong();
         int bufferRef = this.popInt();
         ((StringBuffer)this.objects[bufferRef]).append(value);
         this.pushSlot(bufferRef, 2);
         this.releaseRef(bufferRef);
         break;
      }
      case 105: {
         int charsRef = this.popInt();
         int bufferRef = this.popInt();
         char[] chars = (char[])this.objects[charsRef];
         ((StringBuffer)this.objects[bufferRef]).append(chars);
         this.releaseRef(charsRef);
         this.pushSlot(bufferRef, 2);
         this.releaseRef(bufferRef);
         break;
      }
      case 106: {
         int length = this.popInt();
         int offset = this.popInt();
         int charsRef = this.popInt();
         int bufferRef = this.popInt();
         char[] chars = (char[])this.objects[charsRef];
         ((StringBuffer)this.objects[bufferRef]).append(chars, offset, length);
         this.releaseRef(charsRef);
         this.pushSlot(bufferRef, 2);
         this.releaseRef(bufferRef);
         break;
      }
      case 107: {
         int bufferRef = this.popInt();
         StringBuffer buffer = (StringBuffer)this.objects[bufferRef];
         if(buffer == null) {
            // A null buffer gives the text "null".
            this.pushSlot(this.addObject("null"), 2);
         } else {
            this.pushSlot(this.addObject(buffer.toString()), 2);
         }

         this.releaseRef(bufferRef);
         break;
      }
      case 108: {
         int value = this.popInt();
         int offset = this.popInt();
         int bufferRef = this.popInt();
         ((StringBuffer)this.objects[bufferRef]).insert(offset, value > 0);
         this.pushSlot(bufferRef, 2);
         break;
      }
      case 109: {
         int value = this.popInt();
         int offset = this.popInt();
         int bufferRef = this.popInt();
         ((StringBuffer)this.objects[bufferRef]).insert(offset, (char)value);
         this.pushSlot(bufferRef, 2);
         break;
      }
      case 110: {
         int charsRef = this.popInt();
         int offset = this.popInt();
         int bufferRef = this.popInt();
         char[] chars = (char[])this.objects[charsRef];
         StringBuffer buffer = (StringBuffer)this.objects[bufferRef];
         this.releaseRef(charsRef);
         buffer.insert(offset, chars);
         this.pushSlot(bufferRef, 2);
         break;
      }
      case 111: {
         int value = this.popInt();
         int offset = this.popInt();
         int bufferRef = this.popInt();
         ((StringBuffer)this.objects[bufferRef]).insert(offset, value);
         this.pushSlot(bufferRef, 2);
         break;
      }
      case 112: {
         long value = this.popLong();
         int offset = this.popInt();
         int bufferRef = this.popInt();
         ((StringBuffer)this.objects[bufferRef]).insert(offset, value);
         this.pushSlot(bufferRef, 2);
         break;
      }
      case 113: {
         int textRef = this.popInt();
         int offset = this.popInt();
         int bufferRef = this.popInt();
         String text = (String)this.objects[textRef];
         StringBuffer buffer = (StringBuffer)this.objects[bufferRef];
         this.releaseRef(textRef);
         buffer.insert(offset, text);
         this.pushSlot(bufferRef, 2);
         break;
      }
      case 114:
         // <init>()V keeps the empty buffer made by new and only releases the receiver.
         this.releaseRef(this.popInt());
         break;
      case 115: {
         int length = this.popInt();
         int bufferRef = this.popInt();
         ((StringBuffer)this.objects[bufferRef]).setLength(length);
         this.releaseRef(bufferRef);
         break;
      }
      case 116: {
         int textRef = this.popInt();
         int bufferRef = this.popInt();
         String text = (String)this.objects[textRef];
         ((StringBuffer)this.objects[bufferRef]).append(text);
         this.releaseRef(textRef);
         this.releaseRef(bufferRef);
         break;
      }
      case 117: {
         int index = this.popInt();
         int bufferRef = this.popInt();
         StringBuffer buffer = (StringBuffer)this.objects[bufferRef];
         this.releaseRef(bufferRef);
         this.pushSlot(buffer.charAt(index), 0);
         break;
      }
      case 118: {
         int end = this.popInt();
         int start = this.popInt();
         int bufferRef = this.popInt();
         ((StringBuffer)this.objects[bufferRef]).delete(start, end);
         this.pushSlot(bufferRef, 2);
         break;
      }
      case 119: {
         int index = this.popInt();
         int bufferRef = this.popInt();
         ((StringBuffer)this.objects[bufferRef]).deleteCharAt(index);
         this.pushSlot(bufferRef, 2);
         break;
      }
      case 120: {
         int capacity = this.popInt();
         int bufferRef = this.popInt();
         StringBuffer buffer = (StringBuffer)this.objects[bufferRef];
         this.releaseRef(bufferRef);
         buffer.ensureCapacity(capacity);
         break;
      }
      case 121: {
         int dstBegin = this.popInt();
         int dstRef = this.popInt();
         int srcEnd = this.popInt();
         int srcBegin = this.popInt();
         // The chars are taken through toString and copied one by one, with count = srcEnd -
         // srcBegin; for example, 2 and 5 copy three chars to dst[dstBegin..dstBegin+2].
         int bufferRef = this.popInt();
         char[] dst = (char[])this.objects[dstRef];
         StringBuffer buffer = (StringBuffer)this.objects[bufferRef];
         this.releaseRef(bufferRef);
         this.releaseRef(dstRef);
         String text = buffer.toString();
         int count = srcEnd - srcBegin;

         for(int i = 0; i < count; ++i) {
            dst[i + dstBegin] = text.charAt(srcBegin + i);
         }
         break;
      }
      case 122: {
         int bufferRef = this.popInt();
         StringBuffer buffer = (StringBuffer)this.objects[bufferRef];
         this.releaseRef(bufferRef);
         // Pushes the buffer's current capacity, not its length.
         this.pushSlot(buffer.capacity(), 0);
         break;
      }
      default:
         break;
      }

   }

   /**
    * funcId 0 (getWidth) pushes the width; any other id, such as 1 (getHeight), pushes the height.
    */
   void imageSize(final int funcId) {
      int imageRef = this.popInt();
      Bookmark image = (Bookmark)this.objects[imageRef];
      int size = image.image.getHeight();
      if(funcId == 0) {
         size = image.image.getWidth();
      }

      this.pushSlot(size, 0);
      this.releaseRef(imageRef);
   }

   /**
    * Counts stack slots of the parameters between '(' and ')': longs take two, and all other types
    * one. Example: (I[JLjava/lang/String;)V gives 1 + 1 + 1 = 3.
    */
   static int countArgSlots(final String descriptor) {
      int i = descriptor.indexOf('(') + 1;
      int end = descriptor.indexOf(')', i);
      int slots = 0;

      for(; i < end; ++i) {
         char current = descriptor.charAt(i);
         // A 'J' right after '[' is the element type of an array reference and counts one slot; a
         // plain long counts two.
         if(current == 'J') {
            if(descriptor.charAt(i - 1) == '[') {
               ++slots;
            } else {
               slots += 2;
            }
         } else if(current == 'L') {
            // The class name is skipped up to its ';', so letters inside it are not counted.
            i = descriptor.indexOf(';', i);
            ++slots;
         } else if(current != '[') {
            ++slots;
         }
      }

      return slots;
   }

   /**
    * Sets where this plug-in's records start and how long they are; the data calls in platformCall
    * check every access against these.
    */
   void setDataWindow(final int offset, final int length) {
      this.dataOffset = offset;
      this.dataLength = length;
   }

   /**
    * Inflates one entry of the jar with JarInflater into a byte array, reading 10240 bytes at a
    * time until read returns 0 or less. Any failure, including a missing entry, gives null.
    */
   static byte[] readJarEntry(final byte[] jar, final String entryName) {
      try {
         JarInflater inflater = new JarInflater(jar);
         InputStream entry = inflater.openEntry(entryName);
         ByteArrayOutputStream out = new ByteArrayOutputStream(10240);
         byte[] buffer = new byte[10240];

         while(true) {
            int read = entry.read(buffer, 0, buffer.length);
            if(read <= 0) {
               entry.close();
               inflater.close();
               byte[] result = out.toByteArray();
               out.close();
               System.gc();
               return result;
            }

            out.write(buffer, 0, read);
         }
      } catch (Throwable e) {
         return null;
      }
   }

   /**
    * Runs bytecode from the current frame. It returns 2 when the frame stack empties or, with
    * untilReturn, when the method running at entry returns. It returns 1 on a yield request, or
    * any non-negative code from platformCall. Runtime errors such as a zero divisor or a bad array
    * index are not caught and leave execute.
    */
   int execute(final int maxSteps, final boolean untilReturn) {
      if(this.currentFrame == null) {
         // With no frame there is nothing to run, for example when invokeByName found no method.
         return 2;
      }

      // The screen fields are refreshed here, so DW and DH read the current settings during this
      // run.
      this.screenWidth.value = BrowserCanvas.settings[0];
      this.screenHeight.value = BrowserCanvas.settings[1];
      FieldInfo frame = this.currentFrame;
      Bookmark[] constantPool = this.pool;
      // Starting with callDepth 1 lets the return of the entry method bring it to 0 and stop
      // execute. Nested execute calls with callDepth already above 0 keep counting on top.
      if(this.callDepth == 0 && untilReturn) {
         this.callDepth = 1;
      }

      while(true) {
         // position always points past the opcode while it runs; offsets below are therefore
         // corrected by the bytes already read.
         int opcode = frame.data[frame.position++] & 255;
         switch(opcode) {
         // aconst_null pushes 0, which is also the null reference index.
         case 1:
            this.stackValues[this.stackTop] = 0;
            this.stackTypes[this.stackTop] = 0;
            ++this.stackTop;
            break;
         // iconst_m1 to iconst_5 push -1 to 5.
         case 2:
            this.stackValues[this.stackTop] = -1;
            this.stackTypes[this.stackTop] = 0;
            ++this.stackTop;
            break;
         case 3:
            this.stackValues[this.stackTop] = 0;
            this.stackTypes[this.stackTop] = 0;
            ++this.stackTop;
            break;
         case 4:
            this.stackValues[this.stackTop] = 1;
            this.stackTypes[this.stackTop] = 0;
            ++this.stackTop;
            break;
         case 5:
            this.stackValues[this.stackTop] = 2;
            this.stackTypes[this.stackTop] = 0;
            ++this.stackTop;
            break;
         case 6:
            this.stackValues[this.stackTop] = 3;
            this.stackTypes[this.stackTop] = 0;
            ++this.stackTop;
            break;
         case 7:
            this.stackValues[this.stackTop] = 4;
            this.stackTypes[this.stackTop] = 0;
            ++this.stackTop;
            break;
         case 8:
            this.stackValues[this.stackTop] = 5;
            this.stackTypes[this.stackTop] = 0;
            ++this.stackTop;
            break;
         case 9:
         case 10:
            // lconst_0 and lconst_1 push 0 or 1 as a two-slot long.
            this.pushLong(opcode - 9);
            break;
         case 16:
            // bipush: the signed byte is sign-extended, so 0xFF pushes -1.
            this.stackValues[this.stackTop] = frame.data[frame.position++];
            this.stackTypes[this.stackTop] = 0;
            ++this.stackTop;
            break;
         case 17:
            // sipush: a signed 16-bit value; the cast to short keeps the sign.
            this.stackValues[this.stackTop] = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
            this.stackTypes[this.stackTop] = 0;
            ++this.stackTop;
            break;
         case 18:
         case 19: {
            int index;
            if(opcode == 18) {
               index = frame.data[frame.position++] & 255;
            } else {
               index = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
            }

            // ldc and ldc_w: a String entry pushes a reference to its Utf8 object. An Integer
            // entry pushes its value; other tags push nothing.
            int tag = constantPool[index].tag;
            if(tag == 8) {
               this.pushSlot(constantPool[constantPool[index].first].first, 2);
            } else if(tag == 3) {
               this.stackValues[this.stackTop] = constantPool[index].first;
               this.stackTypes[this.stackTop] = 0;
               ++this.stackTop;
            }
            break;
         }
         case 20: {
            // ldc2_w pushes the long entry's high and low words as two slots typed 1.
            short index = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
            this.pushSlot(constantPool[index].first, 1);
            this.pushSlot(constantPool[index].second, 1);
            break;
         }
         case 21:
            // iload, lload and aload with a one-byte local index.
            this.loadLocal(frame.data[frame.position++] & 255);
            break;
         case 22:
            this.loadLocalLong(frame.data[frame.position++] & 255);
            break;
         case 25:
            this.loadLocal(frame.data[frame.position++] & 255);
            break;
         case 26:
            // iload_0 to iload_3 copy the local's value as an int slot, without touching counts.
            this.stackValues[this.stackTop] = this.stackValues[frame.localsBase];
            this.stackTypes[this.stackTop] = 0;
            ++this.stackTop;
            break;
         case 27:
            this.stackValues[this.stackTop] = this.stackValues[frame.localsBase + 1];
            this.stackTypes[this.stackTop] = 0;
            ++this.stackTop;
            break;
         case 28:
            this.stackValues[this.stackTop] = this.stackValues[frame.localsBase + 2];
            this.stackTypes[this.stackTop] = 0;
            ++this.stackTop;
            break;
         case 29:
            this.stackValues[this.stackTop] = this.stackValues[frame.localsBase + 3];
            this.stackTypes[this.stackTop] = 0;
            ++this.stackTop;
            break;
         case 30:
         case 31:
         case 32:
         case 33: {
            // lload_0 to lload_3 push two consecutive locals, high word first.
            int local = opcode - 30;
            this.loadLocal(local);
            this.loadLocal(local + 1);
            break;
         }
         case 42:
            // aload_0 to aload_3 go through loadLocal, so the reference gains a count.
            this.loadLocal(0);
            break;
         case 43:
            this.loadLocal(1);
            break;
         case 44:
            this.loadLocal(2);
            break;
         case 45:
            this.loadLocal(3);
            break;
         case 46: {
            int index = this.stackValues[--this.stackTop];
            // iaload: the array reference popped here is released after reading. An index out of
            // range throws out of execute.
            int arrayRef = this.popInt();
            int[] array = (int[])this.objects[arrayRef];
            this.stackValues[this.stackTop] = array[index];
            this.stackTypes[this.stackTop] = 0;
            ++this.stackTop;
            this.releaseRef(arrayRef);
            break;
         }
         case 47: {
            int index = this.popInt();
            int arrayRef = this.popInt();
            this.pushLong(((long[])this.objects[arrayRef])[index]);
            this.releaseRef(arrayRef);
            break;
         }
         case 50: {
            int index = this.popInt();
            int arrayRef = this.popInt();
            // aaload: the element is pushed as a reference, gaining a count, before the array
            // reference is released.
            this.pushSlot(((Bookmark)this.objects[arrayRef]).elements[index], 2);
            this.releaseRef(arrayRef);
            break;
         }
         case 51: {
            int index = this.popInt();
            int arrayRef = this.popInt();
            // baload also serves boolean arrays. A byte is sign-extended, and a boolean gives 1 or
            // 0.
            if(this.objects[arrayRef] instanceof byte[]) {
               byte[] array = (byte[])this.objects[arrayRef];
               this.stackValues[this.stackTop] = array[index];
               this.stackTypes[this.stackTop] = 0;
               ++this.stackTop;
            } else if(((boolean[])this.objects[arrayRef])[index]) {
               this.stackValues[this.stackTop] = 1;
               this.stackTypes[this.stackTop] = 0;
               ++this.stackTop;
            } else {
               this.stackValues[this.stackTop] = 0;
               this.stackTypes[this.stackTop] = 0;
               ++this.stackTop;
            }

            this.releaseRef(arrayRef);
            break;
         }
         case 52: {
            int index = this.popInt();
            int arrayRef = this.popInt();
            char[] array = (char[])this.objects[arrayRef];
            this.stackValues[this.stackTop] = array[index];
            this.stackTypes[this.stackTop] = 0;
            ++this.stackTop;
            this.releaseRef(arrayRef);
            break;
         }
         case 53: {
            int index = this.popInt();
            int arrayRef = this.popInt();
            short[] array = (short[])this.objects[arrayRef];
            this.stackValues[this.stackTop] = array[index];
            this.stackTypes[this.stackTop] = 0;
            ++this.stackTop;
            this.releaseRef(arrayRef);
            break;
         }
         case 54:
            // istore, lstore and astore with a one-byte local index.
            this.storeLocal(frame.data[frame.position++] & 255, this.popInt(), 0);
            break;
         case 55: {
            int local = frame.data[frame.position++] & 255;
            long value = this.popLong();
            // A long is stored as two locals, with the high word at the lower index.
            this.storeLocal(local, (int)(value >> 32), 1);
            this.storeLocal(local + 1, (int)value, 1);
            break;
         }
         case 58: {
            int local = frame.data[frame.position++] & 255;
            int ref = this.popInt();
            // storeLocal adds its own count and releaseRef drops the stack's, so the reference
            // moves from stack to local.
            this.storeLocal(local, ref, 2);
            this.releaseRef(ref);
            break;
         }
         case 59:
         case 60:
         case 61:
         case 62:
            // istore_0 to istore_3 store an int; any reference the local held is released first.
            this.storeLocal(opcode - 59, this.popInt(), 0);
            break;
         case 63:
         case 64:
         case 65:
         case 66: {
            // lstore_0 to lstore_3 pop the low word first, then store high at n and low at n+1.
            int low = this.popInt();
            int high = this.popInt();
            int local = opcode - 63;
            this.storeLocal(local, high, 1);
            this.storeLocal(local + 1, low, 1);
            break;
         }
         case 75:
         case 76:
         case 77:
         case 78: {
            // astore_0 to astore_3 move the reference from stack to local, as astore does.
            int ref = this.popInt();
            this.storeLocal(opcode - 75, ref, 2);
            this.releaseRef(ref);
            break;
         }
         case 79: {
            // iastore: value, index and array are popped in that order.
            int value = this.popInt();
            int index = this.popInt();
            int arrayRef = this.popInt();
            ((int[])this.objects[arrayRef])[index] = value;
            this.releaseRef(arrayRef);
            break;
         }
         case 80:
         case 81:
         case 82:
         case 83:
         case 84:
         case 85:
         case 86: {
            if(opcode == 80) {
               // lastore takes the long first because it fills two slots.
               long value = this.popLong();
               int index = this.popInt();
               int arrayRef = this.popInt();
               ((long[])this.objects[arrayRef])[index] = value;
               this.releaseRef(arrayRef);
               break;
            }

            int value = this.popInt();
            int index = this.popInt();
            int arrayRef = this.popInt();
            if(opcode == 83) {
               Bookmark array = (Bookmark)this.objects[arrayRef];
               // aastore: the element being replaced is released. The new reference keeps the
               // count it had on the stack, which moves into the array.
               if(array.elements[index] > 0) {
                  this.releaseRef(array.elements[index]);
               }

               array.elements[index] = value;
            } else if(opcode == 84) {
               // bastore writes to byte or boolean arrays; non-zero values give true.
               if(this.objects[arrayRef] instanceof byte[]) {
                  ((byte[])this.objects[arrayRef])[index] = (byte)value;
               } else {
                  ((boolean[])this.objects[arrayRef])[index] = value != 0;
               }
            } else if(opcode == 85) {
               ((char[])this.objects[arrayRef])[index] = (char)value;
            } else if(opcode == 86) {
               ((short[])this.objects[arrayRef])[index] = (short)value;
            }

            this.releaseRef(arrayRef);
            break;
         }
         case 87: {
            // pop: the type is read before popInt, so a popped reference can be released.
            int type = this.stackTypes[this.stackTop - 1];
            int value = this.popInt();
            if(type == 2) {
               this.releaseRef(value);
            }
            break;
         }
         case 88: {
            // pop2 drops two slots, each released if it is a reference.
            int type = this.stackTypes[this.stackTop - 1];
            int value = this.popInt();
            if(type == 2) {
               this.releaseRef(value);
            }

            int type2 = this.stackTypes[this.stackTop - 1];
            int value2 = this.popInt();
            if(type2 == 2) {
               this.releaseRef(value2);
            }
            break;
         }
         case 89:
         case 90:
         case 91: {
            // dup, dup_x1 and dup_x2 copy the top slot and raise its count, then rotate. Example
            // for dup_x1: a b becomes a b b, then b a b.
            this.stackValues[this.stackTop] = this.stackValues[this.stackTop - 1];
            this.stackTypes[this.stackTop] = this.stackTypes[this.stackTop - 1];
            int copied = this.stackValues[this.stackTop];
            if(this.stackTypes[this.stackTop] == 2 && this.refCounts[copied] > 0) {
               ++this.refCounts[copied];
            }

            ++this.stackTop;
            if(opcode == 90) {
               this.stackValues[this.stackTop - 2] = this.stackValues[this.stackTop - 3];
               this.stackTypes[this.stackTop - 2] = this.stackTypes[this.stackTop - 3];
               this.stackValues[this.stackTop - 3] = this.stackValues[this.stackTop - 1];
               this.stackTypes[this.stackTop - 3] = this.stackTypes[this.stackTop - 1];
            } else if(opcode == 91) {
               this.stackValues[this.stackTop - 2] = this.stackValues[this.stackTop - 3];
               this.stackTypes[this.stackTop - 2] = this.stackTypes[this.stackTop - 3];
               this.stackValues[this.stackTop - 3] = this.stackValues[this.stackTop - 4];
               this.stackTypes[this.stackTop - 3] = this.stackTypes[this.stackTop - 4];
               this.stackValues[this.stackTop - 4] = this.stackValues[this.stackTop - 1];
               this.stackTypes[this.stackTop - 4] = this.stackTypes[this.stackTop - 1];
            }
            break;
         }
         case 92:
         case 93:
         case 94: {
            // dup2, dup2_x1 and dup2_x2 copy the top two slots, raising counts, then rotate;
            // dup2_x1 turns a b c into b c a b c.
            this.stackValues[this.stackTop] = this.stackValues[this.stackTop - 2];
            this.stackTypes[this.stackTop] = this.stackTypes[this.stackTop - 2];
            int first = this.stackValues[this.stackTop];
            if(this.stackTypes[this.stackTop] == 2 && this.refCounts[first] > 0) {
               ++this.refCounts[first];
            }

            ++this.stackTop;
            this.stackValues[this.stackTop] = this.stackValues[this.stackTop - 2];
            this.stackTypes[this.stackTop] = this.stackTypes[this.stackTop - 2];
            int second = this.stackValues[this.stackTop];
            if(this.stackTypes[this.stackTop] == 2 && this.refCounts[second] > 0) {
               ++this.refCounts[second];
            }

            ++this.stackTop;
            if(opcode == 93) {
               this.stackValues[this.stackTop - 3] = this.stackValues[this.stackTop - 5];
               this.stackTypes[this.stackTop - 3] = this.stackTypes[this.stackTop - 5];
               this.stackValues[this.stackTop - 4] = this.stackValues[this.stackTop - 1];
               this.stackTypes[this.stackTop - 4] = this.stackTypes[this.stackTop - 1];
               this.stackValues[this.stackTop - 5] = this.stackValues[this.stackTop - 2];
               this.stackTypes[this.stackTop - 5] = this.stackTypes[this.stackTop - 2];
            } else if(opcode == 94) {
               this.stackValues[this.stackTop - 3] = this.stackValues[this.stackTop - 5];
               this.stackTypes[this.stackTop - 3] = this.stackTypes[this.stackTop - 5];
               this.stackValues[this.stackTop - 4] = this.stackValues[this.stackTop - 6];
               this.stackTypes[this.stackTop - 4] = this.stackTypes[this.stackTop - 6];
               this.stackValues[this.stackTop - 5] = this.stackValues[this.stackTop - 1];
               this.stackTypes[this.stackTop - 5] = this.stackTypes[this.stackTop - 1];
               this.stackValues[this.stackTop - 6] = this.stackValues[this.stackTop - 2];
               this.stackTypes[this.stackTop - 6] = this.stackTypes[this.stackTop - 2];
            }
            break;
         }
         case 95: {
            // swap exchanges values and types and leaves counts unchanged.
            int value = this.stackValues[this.stackTop - 1];
            int type = this.stackTypes[this.stackTop - 1];
            this.stackValues[this.stackTop - 1] = this.stackValues[this.stackTop - 2];
            this.stackTypes[this.stackTop - 1] = this.stackTypes[this.stackTop - 2];
            this.stackValues[this.stackTop - 2] = value;
            this.stackTypes[this.stackTop - 2] = type;
            break;
         }
         case 96:
            // Int arithmetic works in place: the right operand is dropped, and the slot below
            // takes the result with Java int overflow. idiv and irem by zero throw out of execute.
            --this.stackTop;
            this.stackValues[this.stackTop - 1] += this.stackValues[this.stackTop];
            break;
         case 97: {
            // Long arithmetic pops the right operand first, then the left, and pushes the two-slot
            // result.
            long right = this.popLong();
            this.pushLong(this.popLong() + right);
            break;
         }
         case 100:
            --this.stackTop;
            this.stackValues[this.stackTop - 1] -= this.stackValues[this.stackTop];
            break;
         case 101: {
            long right = this.popLong();
            this.pushLong(this.popLong() - right);
            break;
         }
         case 104:
            --this.stackTop;
            this.stackValues[this.stackTop - 1] *= this.stackValues[this.stackTop];
            break;
         case 105: {
            long right = this.popLong();
            this.pushLong(this.popLong() * right);
            break;
         }
         case 108:
            --this.stackTop;
            this.stackValues[this.stackTop - 1] /= this.stackValues[this.stackTop];
            break;
         case 109: {
            long right = this.popLong();
            this.pushLong(this.popLong() / right);
            break;
         }
         case 112:
            --this.stackTop;
            this.stackValues[this.stackTop - 1] %= this.stackValues[this.stackTop];
            break;
         case 113: {
            long right = this.popLong();
            this.pushLong(this.popLong() % right);
            break;
         }
         case 116:
            // ineg and lneg negate the top value.
            this.stackValues[this.stackTop - 1] = 0 - this.stackValues[this.stackTop - 1];
            break;
         case 117:
            this.pushLong(-this.popLong());
            break;
         case 120:
            --this.stackTop;
            // Int shifts use Java's own rule, which keeps the low 5 bits of the count. Long shifts
            // mask the count to 63 themselves.
            this.stackValues[this.stackTop - 1] <<= this.stackValues[this.stackTop];
            break;
         case 121: {
            int shift = this.popInt() & 63;
            this.pushLong(this.popLong() << shift);
            break;
         }
         case 122:
            --this.stackTop;
            this.stackValues[this.stackTop - 1] >>= this.stackValues[this.stackTop];
            break;
         case 123: {
            int shift = this.popInt() & 63;
            this.pushLong(this.popLong() >> shift);
            break;
         }
         case 124:
            --this.stackTop;
            this.stackValues[this.stackTop - 1] >>>= this.stackValues[this.stackTop];
            break;
         case 125: {
            int shift = this.popInt() & 63;
            this.pushLong(this.popLong() >>> shift);
            break;
         }
         case 126:
            --this.stackTop;
            this.stackValues[this.stackTop - 1] &= this.stackValues[this.stackTop];
            break;
         case 127: {
            long right = this.popLong();
            this.pushLong(this.popLong() & right);
            break;
         }
         case 128:
            --this.stackTop;
            this.stackValues[this.stackTop - 1] |= this.stackValues[this.stackTop];
            break;
         case 129: {
            long right = this.popLong();
            this.pushLong(this.popLong() | right);
            break;
         }
         case 130:
            --this.stackTop;
            this.stackValues[this.stackTop - 1] ^= this.stackValues[this.stackTop];
            break;
         case 131: {
            long right = this.popLong();
            this.pushLong(this.popLong() ^ right);
            break;
         }
         case 132: {
            // iinc: the increment byte is signed, so 0xFF adds -1.
            int local = frame.data[frame.position++] & 255;
            int increment = frame.data[frame.position++] & 255;
            this.stackValues[frame.localsBase + local] += (byte)increment;
            break;
         }
         case 133:
            // i2l, l2i, i2b, i2c and i2s are all done with Java casts on popped values.
            this.pushLong(this.popInt());
            break;
         case 136:
            this.pushSlot((int)this.popLong(), 0);
            break;
         case 145:
            this.pushSlot((byte)this.popInt(), 0);
            break;
         case 146:
            this.pushSlot((char)this.popInt(), 0);
            break;
         case 147:
            this.pushSlot((short)this.popInt(), 0);
            break;
         case 148: {
            // lcmp pushes 1, 0 or -1 for left greater, equal or less.
            long right = this.popLong();
            long left = this.popLong();
            if(left > right) {
               this.pushSlot(1, 0);
            } else if(left == right) {
               this.pushSlot(0, 0);
            } else {
               this.pushSlot(-1, 0);
            }
            break;
         }
         case 153: {
            // Branch offsets are relative to the opcode, and position is already three bytes past
            // it. For example, a branch at 10 with offset 8 reads up to 13, then adds 5, reaching
            // 18.
            short offset = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
            if(this.stackValues[--this.stackTop] == 0) {
               frame.position += offset - 3;
            }
            break;
         }
         case 154: {
            short offset = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
            if(this.stackValues[--this.stackTop] != 0) {
               frame.position += offset - 3;
            }
            break;
         }
         case 155: {
            short offset = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
            if(this.stackValues[--this.stackTop] < 0) {
               frame.position += offset - 3;
            }
            break;
         }
         case 156: {
            short offset = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
            if(this.stackValues[--this.stackTop] >= 0) {
               frame.position += offset - 3;
            }
            break;
         }
         case 157: {
            short offset = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
            if(this.stackValues[--this.stackTop] > 0) {
               frame.position += offset - 3;
            }
            break;
         }
         case 158: {
            short offset = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
            if(this.stackValues[--this.stackTop] <= 0) {
               frame.position += offset - 3;
            }
            break;
         }
         case 159: {
            short offset = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
            // if_icmp tests pop the right operand first, so the left side of each test is the
            // second operand of the comparison.
            if(this.stackValues[--this.stackTop] == this.stackValues[--this.stackTop]) {
               frame.position += offset - 3;
            }
            break;
         }
         case 160: {
            short offset = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
            if(this.stackValues[--this.stackTop] != this.stackValues[--this.stackTop]) {
               frame.position += offset - 3;
            }
            break;
         }
         case 161: {
            short offset = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
            if(this.stackValues[--this.stackTop] > this.stackValues[--this.stackTop]) {
               frame.position += offset - 3;
            }
            break;
         }
         case 162: {
            short offset = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
            if(this.stackValues[--this.stackTop] <= this.stackValues[--this.stackTop]) {
               frame.position += offset - 3;
            }
            break;
         }
         case 163: {
            short offset = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
            if(this.stackValues[--this.stackTop] < this.stackValues[--this.stackTop]) {
               frame.position += offset - 3;
            }
            break;
         }
         case 164: {
            short offset = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
            if(this.stackValues[--this.stackTop] >= this.stackValues[--this.stackTop]) {
               frame.position += offset - 3;
            }
            break;
         }
         case 165:
         case 166: {
            int right = this.popInt();
            int left = this.popInt();
            short offset = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
            // if_acmpeq (165) branches when the references are equal, and if_acmpne when they
            // differ. Both popped references are released afterwards.
            if(opcode == 165 ^ left != right) {
               frame.position += offset - 3;
            }

            this.releaseRef(right);
            this.releaseRef(left);
            break;
         }
         case 167: {
            // goto: the same -3 correction as the conditional branches.
            short offset = (short)((short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255) - 3);
            frame.position += offset;
            break;
         }
         case 170: {
            // tableswitch: base is the opcode's own offset, and padding moves position to a
            // multiple of 4 within the method's code. count is high - low + 1; for example, low 2,
            // high 4 and key 3 select entry 1, the second offset.
            int base = frame.position - 1;
            if(frame.position % 4 > 0) {
               frame.position += 4 - frame.position % 4;
            }

            int defaultTarget = ((frame.data[frame.position++] & 255) << 24 | (frame.data[frame.position++] & 255) << 16
                  | (frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255) + base;
            int low = (frame.data[frame.position++] & 255) << 24 | (frame.data[frame.position++] & 255) << 16
                  | (frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255;
            int count = ((frame.data[frame.position++] & 255) << 24 | (frame.data[frame.position++] & 255) << 16
                  | (frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255) - low + 1;
            int target = defaultTarget;
            int key = this.popInt();

            for(int i = 0; i < count; ++i) {
               if(i + low == key) {
                  target = ((frame.data[frame.position++] & 255) << 24 | (frame.data[frame.position++] & 255) << 16
                        | (frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255) + base;
               } else {
                  frame.position += 4;
               }
            }

            frame.position = target;
            break;
         }
         case 171: {
            // lookupswitch: every pair is read even after a match, and the offset of the matching
            // key, added to base, replaces the default.
            int base = frame.position - 1;
            if(frame.position % 4 > 0) {
               frame.position += 4 - frame.position % 4;
            }

            int target = ((frame.data[frame.position++] & 255) << 24 | (frame.data[frame.position++] & 255) << 16
                  | (frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255) + base;
            int pairCount = (frame.data[frame.position++] & 255) << 24 | (frame.data[frame.position++] & 255) << 16
                  | (frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255;
            int key = this.popInt();

            for(int i = 0; i < pairCount; ++i) {
               int match = (frame.data[frame.position++] & 255) << 24 | (frame.data[frame.position++] & 255) << 16
                     | (frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255;
               int matchOffset = (frame.data[frame.position++] & 255) << 24 | (frame.data[frame.position++] & 255) << 16
                     | (frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255;
               if(match == key) {
                  target = matchOffset + base;
               }
            }

            frame.position = target;
            break;
         }
         case 172:
         case 173:
         case 174:
         case 175:
         case 176:
         case 177: {
            // ireturn to return: 173 (lreturn) moves two slots, others up to 176 one slot, and 177
            // none.
            int result = -1;
            int resultLow = -1;
            int resultType = 0;
            if(opcode < 177) {
               result = this.stackValues[this.stackTop - 1];
               resultType = this.stackTypes[this.stackTop - 1];
               if(resultType == 2) {
                  // The result gains a count before the frame's slots are released. This keeps a
                  // result held only by this frame from being freed; the extra count is removed
                  // again just before it is pushed back.
                  ++this.refCounts[result];
               }

               if(opcode == 173) {
                  resultLow = result;
                  result = this.stackValues[this.stackTop - 2];
               }
            }

            // drop the frame's locals and operands
            for(int slot = frame.localsBase; slot < this.stackTop; ++slot) {
               if(this.stackTypes[slot] == 2 && this.stackValues[slot] > 0) {
                  this.releaseRef(this.stackValues[slot]);
                  this.stackValues[slot] = 0;
                  this.stackTypes[slot] = 0;
               }
            }

            this.stackTop = frame.localsBase;
            if(opcode < 177) {
               if(resultType == 2) {
                  --this.refCounts[result];
               }

               this.pushSlot(result, resultType);
               if(opcode == 173) {
                  this.pushSlot(resultLow, resultType);
               }
            }

            this.exitFrame();
            // The last frame returning ends the run with 2.
            if(this.currentFrame == null) {
               return 2;
            }

            frame = this.currentFrame;
            constantPool = this.pool;
            // With untilReturn, each return lowers callDepth; reaching 0 means the entry method
            // itself has returned.
            if(this.callDepth > 0 && untilReturn) {
               --this.callDepth;
               if(this.callDepth == 0) {
                  return 2;
               }
            }
            break;
         }
         case 178: {
            // getstatic: a 'J' field pushes its longValue in two slots. Any other field pushes
            // value with the stack type kept in slotIndex.
            FieldInfo field = this.resolveFieldRef((short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255));
            if(field.descriptor.charAt(0) == 'J') {
               this.pushLong(field.longValue);
            } else {
               this.pushSlot(field.value, field.slotIndex);
            }
            break;
         }
         case 179: {
            FieldInfo field = this.resolveFieldRef((short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255));
            if(field.descriptor.charAt(0) == 'J') {
               field.longValue = this.popLong();
               break;
            }

            // putstatic: the field takes the slot's type. The old reference is released and the
            // new one's count moves from stack to field.
            int type = this.stackTypes[this.stackTop - 1];
            int value = this.popInt();
            if(field.slotIndex == 2 && field.value > 0) {
               this.releaseRef(field.value);
            }

            field.value = value;
            field.slotIndex = type;
            break;
         }
         case 180: {
            short index = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
            int objectRef = this.popInt();
            // getfield: the object reference is popped, used for nothing but release, and the
            // value comes from the shared FieldInfo.
            FieldInfo field = this.resolveField(index, objectRef);
            if(field.descriptor.equals("J")) {
               this.pushLong(field.longValue);
            } else {
               this.pushSlot(field.value, field.slotIndex);
            }

            this.releaseRef(objectRef);
            break;
         }
         case 181: {
            short index = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
            int type = this.stackTypes[this.stackTop - 1];
            int value = this.popInt();
            int high = 0;
            // putfield: a slot typed 1 means a long. Its high word lies below, so both are popped
            // before the object reference.
            if(type == 1) {
               high = this.popInt();
            }

            FieldInfo field = this.resolveField(index, this.popInt());
            if(field.slotIndex == 2 && field.value > 0) {
               this.releaseRef(field.value);
            }

            if(type == 1) {
               field.longValue = (high & 4294967295L) << 32 | value & 4294967295L;
               field.slotIndex = 1;
            } else {
               field.value = value;
               field.slotIndex = type;
            }
            break;
         }
         case 182:
         case 183:
         case 184: {
            // A yield request is honoured only when no untilReturn call is in progress. Moving
            // position back to the invoke opcode makes the next execute repeat this call.
            if(this.yieldRequested && this.callDepth == 0) {
               --frame.position;
               this.yieldRequested = false;
               return 1;
            }

            short index = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
            int target = this.resolvedIndexes[index];
            // 500 and above are own methods, lower ranges are built-in calls
            if(target >= 500) {
               this.enterFrame(this.methods[target - 500]);
               // A call made during an untilReturn run adds a level, so only the matching return
               // ends the run.
               if(this.callDepth > 0) {
                  ++this.callDepth;
               }

               frame = this.currentFrame;
               constantPool = this.pool;
            } else if(target >= 300) {
               int result = this.platformCall(target);
               // A non-negative code from the platform call is passed straight to execute's
               // caller.
               if(result >= 0) {
                  return result;
               }
            } else if(target >= 200) {
               this.callStringOp(target);
            } else if(target >= 100) {
               this.callStringBufferOp(target);
            } else {
               this.imageSize(target);
            }
            break;
         }
         case 187: {
            short index = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
            Bookmark classEntry = this.pool[index];
            String className = (String)this.objects[constantPool[classEntry.first].first];
            int ref = 0;
            // new: only String and StringBuffer get real objects; any other class pushes the null
            // reference 0.
            if(className.equals("java/lang/String")) {
               ref = this.addObject(new String());
            } else if(className.equals("java/lang/StringBuffer")) {
               ref = this.addObject(new StringBuffer());
            }

            this.pushSlot(ref, 2);
            break;
         }
         case 188: {
            int count = this.popInt();
            // newarray: atype 4 boolean, 5 char, 8 byte, 9 short, 10 int and 11 long, as in the
            // class file format. Other atype values push nothing.
            switch(frame.data[frame.position++] & 255) {
            case 4:
               this.pushSlot(this.addObject(new boolean[count]), 2);
               break;
            case 5:
               this.pushSlot(this.addObject(new char[count]), 2);
               break;
            case 8:
               this.pushSlot(this.addObject(new byte[count]), 2);
               break;
            case 9:
               this.pushSlot(this.addObject(new short[count]), 2);
               break;
            case 10:
               this.pushSlot(this.addObject(new int[count]), 2);
               break;
            case 11:
               this.pushSlot(this.addObject(new long[count]), 2);
               break;
            default:
               break;
            }
            break;
         }
         case 189: {
            int count = this.popInt();
            int classIndex = constantPool[(short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255)].first;
            // anewarray: the element class is read but not used. The result is a Bookmark of count
            // null references.
            this.pushSlot(this.addObject(new Bookmark(count)), 2);
            break;
         }
         case 190: {
            int arrayRef = this.popInt();
            Object array = this.objects[arrayRef];
            // a null array fails like a null dereference
            if(array == null) {
               this.stackValues[-1] = 0;
            }

            // arraylength supports every array kind this VM creates, then releases the array
            // reference.
            if(array instanceof int[]) {
               this.stackValues[this.stackTop] = ((int[])array).length;
               this.stackTypes[this.stackTop] = 0;
               ++this.stackTop;
            } else if(array instanceof short[]) {
               this.stackValues[this.stackTop] = ((short[])array).length;
               this.stackTypes[this.stackTop] = 0;
               ++this.stackTop;
            } else if(array instanceof byte[]) {
               this.stackValues[this.stackTop] = ((byte[])array).length;
               this.stackTypes[this.stackTop] = 0;
               ++this.stackTop;
            } else if(array instanceof char[]) {
               this.stackValues[this.stackTop] = ((char[])array).length;
               this.stackTypes[this.stackTop] = 0;
               ++this.stackTop;
            } else if(array instanceof long[]) {
               this.stackValues[this.stackTop] = ((long[])array).length;
               this.stackTypes[this.stackTop] = 0;
               ++this.stackTop;
            } else if(array instanceof boolean[]) {
               this.stackValues[this.stackTop] = ((boolean[])array).length;
               this.stackTypes[this.stackTop] = 0;
               ++this.stackTop;
            } else if(array instanceof Bookmark) {
               this.stackValues[this.stackTop] = ((Bookmark)array).elements.length;
               this.stackTypes[this.stackTop] = 0;
               ++this.stackTop;
            }

            this.releaseRef(arrayRef);
            break;
         }
         case 192: {
            // checkcast reads its class entry and name but tests nothing, and the reference stays
            // on the stack.
            Bookmark classEntry = constantPool[(short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255)];
            String className = (String)this.objects[constantPool[classEntry.first].first];
            break;
         }
         case 196:
            // wide: the same local operations with 16-bit local indexes, and iinc with a 16-bit
            // signed increment.
            switch(frame.data[frame.position++] & 255) {
            case 21:
               this.loadLocal((short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255));
               break;
            case 22:
               this.loadLocalLong((short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255));
               break;
            case 25:
               this.loadLocal((short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255));
               break;
            case 54:
               this.storeLocal((short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255), this.popInt(), 0);
               break;
            case 55: {
               short local = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
               long value = this.popLong();
               this.storeLocal(local, (int)(value >> 32), 1);
               this.storeLocal(local + 1, (int)value, 1);
               break;
            }
            case 58: {
               short local = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
               int ref = this.popInt();
               this.storeLocal(local, ref, 2);
               this.releaseRef(ref);
               break;
            }
            case 132: {
               short local = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
               short increment = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
               this.stackValues[frame.localsBase + local] += increment;
               break;
            }
            default:
               break;
            }
            break;
         case 197: {
            short index = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255);
            // multianewarray: the sizes are popped last first, so lengths[0] is the outermost
            // dimension.
            int dimensions = frame.data[frame.position++] & 255;
            Bookmark classEntry = constantPool[index];
            String descriptor = (String)this.objects[constantPool[classEntry.first].first];
            int depth = 0;

            for(int i = 0; i < descriptor.length(); ++i) {
               if(descriptor.charAt(i) == '[') {
                  ++depth;
               }
            }

            int[] lengths = new int[dimensions];

            for(int i = dimensions - 1; i >= 0; --i) {
               lengths[i] = this.popInt();
            }

            // newArray returns the top array with a count of 1. That count is removed so that
            // pushSlot's increment leaves it owned by the stack alone.
            int arrayRef = this.newArray(lengths, 0, descriptor, depth);
            --this.refCounts[arrayRef];
            this.pushSlot(arrayRef, 2);
            break;
         }
         case 198:
         case 199: {
            int ref = this.popInt();
            int offset = (short)((frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255) - 3;
            // ifnull (198) branches when the reference is 0 or below, and ifnonnull when it is
            // positive. The reference is released afterwards.
            if(ref > 0 ^ opcode == 198) {
               frame.position += offset;
            }

            this.releaseRef(ref);
            break;
         }
         case 200: {
            int offset = (frame.data[frame.position++] & 255) << 24 | (frame.data[frame.position++] & 255) << 16
                  | (frame.data[frame.position++] & 255) << 8 | frame.data[frame.position++] & 255;
            // goto_w has a 32-bit offset, and position is already five bytes past the opcode.
            offset -= 5;
            frame.position += offset;
            break;
         }
         default:
            // Opcodes not listed are skipped with no effect, and any operand bytes they have are
            // then read as opcodes.
            break;
         }
      }
   }
}
