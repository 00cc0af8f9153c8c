/**
 * One level of the tree menu: per row a label, description, command id, icon and submenu.
 */
class MenuList {
	/** The enclosing list, null at top level. */
	MenuList parent;
	/** Submenu of each row, or null. */
	MenuList[] children;
	/** Row text; radio rows start with a mark character (' ' or '@'). */
	String[] labels;
	/** Status-line text of each row. */
	String[] descriptions;
	/** Command string of each row. */
	String[] ids;
	/** Index into images[] of each row, 0 = no icon. */
	int[] icons;
	/** Rows skipped while settings[24]!=0. */
	boolean[] hidden;
	/** Optional check-box column, null = no column. */
	boolean[] checked;
	/** Labels of the per-list operations. */
	String[] actions;
	/** 0 single panel, 1/2 beside its parent, 3 slider dialog, 4+ full width. */
	int layout;
	/** Highlighted row (visible-row index). */
	int selected;
	/** First visible row. */
	int scroll;
	/** Set on the plug-in list. */
	boolean pluginList;
	/** False when the parent is set by hand. */
	boolean autoParent=true;

	MenuList(MenuList parent, int n) {
		this.parent=parent;
		children=new MenuList[n];
		labels=new String[n];
		descriptions=new String[n];
		ids=new String[n];
		icons=new int[n];
		hidden=new boolean[n];
	}

	/**
	 * Fills row i from "label\ndescription\nid": the label runs to the first '\n', the id
	 * follows the last one (when there are two or more); missing parts become "".
	 */
	void setItem(String s, int i) {
		int a=s.indexOf('\n');
		int b=s.lastIndexOf('\n');
		if (a<0) {
			labels[i]=s;
			descriptions[i]="";
			ids[i]="";
		} else if (a==b) {
			labels[i]=s.substring(0, a);
			descriptions[i]=s.substring(a+1);
			ids[i]="";
		} else {
			labels[i]=s.substring(0, a);
			descriptions[i]=s.substring(a+1, b);
			ids[i]=s.substring(b+1);
		}
	}
}
