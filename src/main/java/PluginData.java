import javax.microedition.lcdui.Image;

/**
 * One installed plug-in. The stored record
 * (serializePlugin / deserializePlugin) holds tags 0-11 and 13-18 in field order.
 */
class PluginData {
	int id;                  // tag 0
	int jarSize;             // tag 1
	String name;             // tag 2
	String path;             // tag 3, main class (loaded as path+strings[522])
	String version;          // tag 4
	int dataSize;            // tag 5
	int flags;               // tag 6, one byte
	String requiredVersion;  // tag 7
	String description;      // tag 8
	String sourceUrl;        // tag 9
	String summary;          // tag 10
	String caption;          // tag 11
	String name0;            // tag 13
	String summary0;         // tag 14
	String caption0;         // tag 15
	String name1;            // tag 16
	String summary1;         // tag 17
	String caption1;         // tag 18
	/** Not stored; takes no storage. */
	boolean builtIn;
	Image icon;
	byte[] iconData;
}
