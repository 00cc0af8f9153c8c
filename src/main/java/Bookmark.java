/*
 * Keeps bookmarks and folders in memory together with a journal of local changes that have not yet
 * been synced, and stores both as byte records through BrowserCanvas. Entries point to their
 * parent by local sequence number and by a store key that merged data assigns, and a parent of 0
 * means top level. add, update and remove change both arrays. save drops entries that cannot be
 * reached from the top level, then writes both arrays and the sequence counter. merge applies
 * incoming entries and then empties the journal. getBookmarks must load the data before the other
 * static operations run, because they use the arrays without null checks.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

class Bookmark {
	/**
	 * In serialize, 0 is a full entry and any other kind carries only store key and sequence. In
	 * merge, incoming kinds 1, 3, 4 and 5 delete, assign a store key, reset and clear, and kind 2
	 * marks entries for removal while dependents are collected.
	 */
	int kind;
	String name;
	String description;
	/**
	 * Starts at 0 for entries created here and is set from merged data, so 0 means the other side
	 * does not know the entry yet.
	 */
	int storeKey;
	/**
	 * Local identifier handed out by append, which makes it larger than every existing sequence.
	 */
	int sequence;
	/**
	 * Parent links resolved by store key and by sequence, where 0 means top level and is where
	 * markReachable starts.
	 */
	int parentKey;
	int parentSequence;
	boolean isFolder=false;
	private static byte[] b=null;
	private static Bookmark[] bookmarks=null;
	/**
	 * Changes waiting to be sent by serializeJournal. merge replaces the journal with an empty
	 * array.
	 */
	private static Bookmark[] journal=null;
	static long time=0;
	private static int revision=0;
	private static int nextSequence;
	/**
	 * Scratch flags shared by markReachable and the markDependents pair. Each index matches the
	 * array being walked.
	 */
	private static boolean[] marked=null;
	int tag;
	int first;
	int second;
	Image image;
	int[] elements;
	
	Bookmark(int kind, int storeKey,int sequence,int parentKey,int parentSequence,boolean isFolder, String name,String description) {
		this.kind=kind;
		this.storeKey=storeKey;
		this.sequence=sequence;
		this.parentKey=parentKey;
		this.parentSequence=parentSequence;
		this.name=name;
		this.description=description;
		this.isFolder=isFolder;
	}
	
	
	/**
	 * The layout is big-endian: marker byte 0, time (6 bytes), user id (4), revision (4) and entry
	 * count (2). Each entry then holds kind, store key (4) and sequence (4). Kind 0 adds parent
	 * key, parent sequence, a folder flag, and name and description each as a 2-byte length plus
	 * bytes. Header fields therefore sit at offsets 1, 7 and 11.
	 */
	static byte[] serialize(Bookmark[] entries,int userId, int revision,long time) throws Exception {
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		baos.write(0);
		baos.write(toBytesLong(time, 6));
		baos.write(toBytes(userId,4));
		baos.write(toBytes(revision,4));
		baos.write(toBytes(entries.length,2));
		for(int i=0;i<entries.length;i++) {
			Bookmark b=entries[i];
			// Kinds other than 0 take 9 bytes after the 17-byte header.
			baos.write(b.kind);
			baos.write(toBytes(b.storeKey,4));
			baos.write(toBytes(b.sequence,4));
			// Only full entries carry parent links, the folder flag and the two strings.
			if(entries[i].kind==0) {
				baos.write(toBytes(b.parentKey,4));
				baos.write(toBytes(b.parentSequence,4));
				baos.write(b.isFolder?1:0);
				byte[] s;
				s=encodeString(b.name);
				baos.write(toBytes(s.length,2));
				baos.write(s);
				s=encodeString(b.description);
				baos.write(toBytes(s.length,2));
				baos.write(s);
			}
		}
		byte[] r=baos.toByteArray();
		baos.close();
		baos=null;
		return r;
	}
	
	static long readTime(byte[] b) {
		return readLong(b, 1, 6);
	}
	
	static int readUserId(byte[] b) {
		return readInt(b, 7,4);
	}
	
	static int readRevision(byte[] b) {
		return readInt(b, 11,4);
	}
	
	static Bookmark[] deserialize(byte[] b) {
		int p=0;
		Bookmark[] r;
		int b1=b[p++]&0xff;
		// Data whose marker byte is not 0 gives null instead of entries.
		if(b1!=0) return null;
		// Skips time, user id and revision, so the entry count is read at offset 15.
		p+=6+4+4;
		r=new Bookmark[readInt(b,p,2)];
		p+=2;
		for(int i=0;i<r.length;i++) {
			Bookmark entry;
			
			b1=b[p++]&0xff;
			int storeKey=readInt(b,p,4);p+=4;
			int sequence=readInt(b,p,4);p+=4;
			if(b1==0) {
				int parentKey=readInt(b,p,4);p+=4;
				int parentSequence=readInt(b,p,4);p+=4;
				boolean isFolder=(b[p++]&0xff)==1;
				b1=readInt(b,p,2);p+=2;
				String name=new String(b,p,b1);
				p+=b1;
				b1=readInt(b,p,2);p+=2;
				String desc=new String(b,p,b1);
				p+=b1;
				entry=new Bookmark(0,storeKey,sequence,parentKey,parentSequence,isFolder,name,desc);
			} else {
				// Short entries come back with zero parents and empty strings, which matches what
				// serialize leaves out.
				entry=new Bookmark(b1,storeKey,sequence,0,0,false,"","");
			}
			r[i]=entry;
		}
		return r;
	}
	
	static byte[] toBytes(int i, int byteCount) {
			byte[] buf=new byte[byteCount];
			// Keeps the low byteCount bytes, most significant first: toBytes(258,2) gives {1,2}.
			for(int l=0;l<buf.length;l++) buf[l]=(byte)((i>>((byteCount-l-1)*8))&0xff);
			return buf;
	}
	
	static byte[] toBytesLong(long i, int byteCount) {
			byte[] buf=new byte[byteCount];
			for(int l=0;l<buf.length;l++) buf[l]=(byte)((i>>((byteCount-l-1)*8))&0xff);
			return buf;
		}
	
	/**
	 * Reverses toBytes: reading {1,2} with byteCount 2 gives 258. With 4 bytes and the top bit
	 * set, the result is negative.
	 */
	static int readInt(byte[] b,int start,int byteCount) {
		int r=0;
		for(int i=start;i<start+byteCount;i++) {
			r|=(b[i]&0xff)<<(8*(byteCount-(i-start)-1));
		}
		return r;
	}
	
	static long readLong(byte[] b,int start,int byteCount) {
		long r=0;
		for(int i=start;i<start+byteCount;i++) {
			// Widening to long before the shift keeps 6-byte times intact, which an int shift
			// would not do.
			r|=((long)b[i]&0xff)<<(8*((long)byteCount-(i-start)-1));
		}
		return r;
	}
	
	static byte[] encodeString(String s) {
		// A null string is written as length 0, so it reads back as an empty string.
		if(s==null) return new byte[0];
		return s.getBytes();
	}
	
	static void load(int userId) {
		// Reads the bookmark record and takes its header fields and entries from it. The journal
		// and the sequence counter come from two further records.
		byte[] b=BrowserCanvas.readRecord(21480, 20480);
		time=readTime(b);
		userId=readUserId(b);
		revision=readRevision(b);
		bookmarks=deserialize(b);
		b=BrowserCanvas.readRecord(41960, 20480);
		journal=deserialize(b);
		nextSequence=readInt(BrowserCanvas.readRecord(62440, 4),0,4);
		// A stored counter of 0 is raised to 1, so no entry gets sequence 0, which parent links
		// use for the top level.
		if(nextSequence==0) nextSequence=1;
	}

	static Bookmark[] getBookmarks() {
		if(bookmarks==null) {
			// Loads lazily, on the first call only.
			load(0);
		}
		return bookmarks;
	}

	static void add(String name, String description,int parentKey,int parentSequence) {
		// The new entry has store key 0 until merge assigns one, and append gives it its sequence.
		append(new Bookmark(0,0,0,parentKey,parentSequence,false,name,description));
	}

	private static void append(Bookmark entry) {
		int s=nextSequence;
		for(int i=0;i<bookmarks.length;i++) {
			// The new sequence exceeds both nextSequence and every existing sequence. With nextSequence
			// 3 and sequences 5 and 2 it is 6, and nextSequence becomes 7.
			if(s<=bookmarks[i].sequence+1) s=(bookmarks[i].sequence+1);
		}
		entry.sequence=s;
		nextSequence=s+1;
		Bookmark[] c=new Bookmark[bookmarks.length+1];
		System.arraycopy(bookmarks, 0, c, 0, bookmarks.length);
		c[bookmarks.length]=entry;
		bookmarks=c;
		// The same object also goes into the journal, so the next serializeJournal sends it.
		c=new Bookmark[journal.length+1];
		System.arraycopy(journal, 0, c, 0, journal.length);
		c[journal.length]=entry;
		journal=c;
	}

	static int addAndGetSequence(String name, int parentKey, int parentSequence) {
		append(new Bookmark(0,0,0,parentKey,parentSequence,true,name,""));
		// append left nextSequence at the new sequence plus one.
		return nextSequence-1;
	}

	static void resetRecords() {
		// Does nothing before a revision has been read or before load has run.
		if(revision==0 || bookmarks==null) return;
		journal=new Bookmark[1];
		// The journal restarts with a single kind 4 marker. Every entry that has a store key then
		// loses its store key and parent key and is queued again, unless a full journal entry with
		// the same sequence is already there.
		journal[0]=new Bookmark(4,0,0,0,0,false,"","");
		for(int i=0;i<bookmarks.length;i++) {
			Bookmark b=bookmarks[i];
			// Entries still at store key 0 have never been synced and are left as they are.
			if(b.storeKey==0) continue;
			b.storeKey=0;
			b.parentKey=0;
			int j;
			for(j=0;j<journal.length;j++) {
				if(journal[j].kind==0 && journal[j].sequence==b.sequence) break;
			}
			if(j>=journal.length) {
				Bookmark[] bb=new Bookmark[journal.length+1];
				System.arraycopy(journal,0,bb,0,journal.length);
				bb[journal.length]=b;
				journal=bb;
			}
		}
	}

	static void clearAll() {
		if(revision==0 || bookmarks==null) return;
		journal=new Bookmark[1];
		// The journal becomes a single kind 5 marker and every bookmark is dropped.
		journal[0]=new Bookmark(5,0,0,0,0,false,"","");
		bookmarks=new Bookmark[0];
		time=0;
	}

	static void update(Bookmark m, String name, String description,int parentSequence) {
		m.name=name;
		m.description=description;
		m.parentSequence=parentSequence;
		m.parentKey=0;
		// Resolves the parent's store key from the parent's sequence. It stays 0 when the parent
		// is top level or has no store key yet.
		for(int i=0;i<bookmarks.length;i++) {
			if(bookmarks[i].sequence==m.parentSequence) m.parentKey=bookmarks[i].storeKey;
		}
		int j;
		boolean found=false;
		// Replacing a journal entry with the same sequence keeps repeated edits from piling up
		// duplicates.
		for(j=0;j<journal.length;j++) {
			if(journal[j].sequence==m.sequence) {
				journal[j]=m;
				found=true;
				break;
			}
		}
		if(!found) {
			Bookmark[] bb=new Bookmark[journal.length+1];
			System.arraycopy(journal,0,bb,0,journal.length);
			bb[journal.length]=m;
			journal=bb;
		}
	}

	static void save(int userId) throws Exception {
		marked=new boolean[bookmarks.length];
		// Keeps only entries whose parent chain reaches the top level. For example, a child whose
		// folder has been removed is dropped here.
		markReachable(bookmarks,0);
		Bookmark[] s=new Bookmark[bookmarks.length];
		int j=0;
		for(int k=0;k<marked.length;k++) {
			if(marked[k]) s[j++]=bookmarks[k];
		}
		bookmarks=new Bookmark[j];
		System.arraycopy(s,0,bookmarks,0,bookmarks.length);
		byte[] b=serialize(bookmarks, userId, revision, time);
		byte[] journalBytes=serialize(journal, userId, revision, time);
		// Both sizes are checked before anything is written, so data that is too large leaves
		// every record as it was.
		if(b.length>20480 || journalBytes.length>20480) throw new Exception();
		BrowserCanvas.writeRecord(62440, toBytes(nextSequence,4));
		BrowserCanvas.writeRecord(21480, b);
		BrowserCanvas.writeRecord(41960, journalBytes);
	}
	
	/**
	 * Depth-first from a parent sequence. The marked flag stops repeat visits, so a cycle does not
	 * recurse forever.
	 */
	static void markReachable(Bookmark[] bs, int parentSequence) {
		for(int i=0;i<bs.length;i++) {
			if(bs[i].parentSequence==parentSequence) {
				if(!marked[i]) {
					marked[i]=true;
					markReachable(bs, bs[i].sequence);
				}
			}
		}
	}

	static byte[] serializeJournal(int userId) throws Exception {
		return serialize(journal, userId, revision, time);
	}

	static void merge(byte[] data) throws Exception {
		int userId=readUserId(data);
		revision=readRevision(data);
		time=readTime(data);
		Bookmark[] incoming=deserialize(data);
		boolean clear=false;
		boolean reset=false;
		for(int i=0;i<incoming.length;i++) {
			// A kind 3 entry finds the local entry by sequence and copies its new store key. For a
			// folder, its children's parent keys follow.
			if(incoming[i].kind==3) {
				for(int j=0;j<bookmarks.length;j++) {
					if(bookmarks[j].sequence==incoming[i].sequence) {
						bookmarks[j].storeKey=incoming[i].storeKey;
						if(bookmarks[j].isFolder) {
							for(int k=0;k<bookmarks.length;k++) {
								if(bookmarks[j].sequence==bookmarks[k].parentSequence) bookmarks[k].parentKey=bookmarks[j].storeKey; 
							}
						}
					}
				}
			} else if(incoming[i].kind==0) {
				int j;
				for(j=0;j<bookmarks.length;j++) {
					// Full entries match local ones by store key only, then take the incoming
					// name, description and parent.
					if(bookmarks[j].storeKey!=incoming[i].storeKey) continue;
					bookmarks[j].name=incoming[i].name;
					bookmarks[j].description=incoming[i].description;
					bookmarks[j].parentKey=incoming[i].parentKey;
					if(bookmarks[j].parentKey!=0) {
						for(int k=0;k<bookmarks.length;k++) {
							// Converts the parent's store key to its local sequence. The sequence
							// stays unchanged if no loaded entry has that key.
							if(bookmarks[k].storeKey==bookmarks[j].parentKey) {
								bookmarks[j].parentSequence=bookmarks[k].sequence;
								break;
							}
						}
					} else {
						bookmarks[j].parentSequence=0;
					}
					// Gives this folder's local sequence to its children in the rest of the batch
					// and among local entries, so children are linked whatever order they arrive
					// in.
					if(bookmarks[j].isFolder) {
						for(int k=0;k<incoming.length;k++) {
							if(bookmarks[j].storeKey==incoming[k].parentKey) incoming[k].parentSequence=bookmarks[j].sequence;
						}
						for(int k=0;k<bookmarks.length;k++) {
							if(bookmarks[j].storeKey==bookmarks[k].parentKey) bookmarks[k].parentSequence=bookmarks[j].sequence;
						}
					}
					break;
				}
				if(j>=bookmarks.length) {
					// An unmatched entry gets a fresh local sequence. The same object now sits in
					// bookmarks, so the parent fixes below change the stored entry.
					append(incoming[i]);
					if(incoming[i].isFolder) {
						for(int k=0;k<incoming.length;k++) {
							if(incoming[i].storeKey==incoming[k].parentKey) incoming[k].parentSequence=incoming[i].sequence;
						}
						for(int k=0;k<bookmarks.length;k++) {
							if(incoming[i].storeKey==bookmarks[k].parentKey) bookmarks[k].parentSequence=incoming[i].sequence;
						}
					}
					// Resolves the new entry's own parent when that parent is already loaded. A
					// parent that arrives later links it through the folder step above.
					for(int k=0;k<bookmarks.length;k++) {
						if(incoming[i].parentKey!=0 && bookmarks[k].storeKey==incoming[i].parentKey) {
							incoming[i].parentSequence=bookmarks[k].sequence;
							break;
						}
					}
				}
			} else if(incoming[i].kind==1) {
				markDependents(bookmarks,incoming[i]);
			} else if(incoming[i].kind==4) {
				reset=true;
			} else if(incoming[i].kind==5) {
				clear=true;
			}
		}
		Bookmark[] temp=new Bookmark[bookmarks.length];
		int j=0;
		for(int i=0;i<bookmarks.length;i++) {
			// Drops entries marked for deletion, together with any that lack a positive store key
			// or sequence, which includes local entries that were never synced.
			if(bookmarks[i].kind==2 || bookmarks[i].kind==1) continue;
			if(bookmarks[i].storeKey<=0 || bookmarks[i].sequence<=0) continue;
			temp[j++]=bookmarks[i];
		}
		bookmarks=new Bookmark[j];
		System.arraycopy(temp, 0, bookmarks, 0, bookmarks.length);
		journal=new Bookmark[0];
		// The markers run after the journal is emptied, so the reset or clear marker becomes the
		// new journal.
		if(reset) resetRecords();
		if(clear) clearAll();
	}

	private static void markDependents(Bookmark[] bs, Bookmark k) {
		// Fresh flags for each call, sized to the array being searched.
		marked=new boolean[bs.length];
		markDependentsRecursive(bs,k);
	}

	private static void markDependentsRecursive(Bookmark[] bs,
			Bookmark k) {
		// Marks the first entry that matches k by a nonzero store key or sequence, along with
		// journal entries that match the same way.
		for(int i=0;i<bs.length;i++) {
			if(!(k.storeKey!=0 && bs[i].storeKey==k.storeKey) &&
					!(k.sequence!=0 && bs[i].sequence==k.sequence)) continue;
			bs[i].kind=2;
			for(int j=0;j<journal.length;j++) {
				if((k.storeKey!=0 && journal[j].storeKey==k.storeKey)||(k.sequence!=0 && journal[j].sequence==k.sequence)) journal[j].kind=2;
			}
			break;
		}
		// Children are matched by parent key or parent sequence. Folders recurse, with marked
		// guarding against repeats, and plain entries are marked directly.
		for(int i=0;i<bs.length;i++) {
			if(!(k.storeKey!=0 && bs[i].parentKey==k.storeKey) &&
					!(k.sequence!=0 && bs[i].parentSequence==k.sequence) || marked[i]) continue;
			if(bs[i].isFolder) {
				marked[i]=true;
				markDependentsRecursive(bs,bs[i]);
			} else {
				bs[i].kind=2;
				for(int j=0;j<journal.length;j++) {
					if((bs[i].storeKey!=0&&journal[j].storeKey==bs[i].storeKey)||(bs[i].sequence!=0 && journal[j].sequence==bs[i].sequence)) journal[j].kind=2;
				}
			}
		}
	}

	static void remove(Bookmark entry) {
		markDependents(bookmarks,entry);
		Bookmark[] r=new Bookmark[bookmarks.length];
		Bookmark[] deletions=new Bookmark[bookmarks.length];
		int j=0;
		int k=0;
		for(int i=0;i<bookmarks.length;i++) {
			if(bookmarks[i].kind!=2) {
				r[j++]=bookmarks[i];
			} else {
				// Entries the other side knows become kind 1 deletion records. Entries that exist
				// only locally simply vanish.
				if(bookmarks[i].storeKey!=0) {
					bookmarks[i].kind=1;
					deletions[k++]=bookmarks[i];
				}
			}
		}
		bookmarks=new Bookmark[j];
		System.arraycopy(r, 0, bookmarks, 0, bookmarks.length);
		Bookmark[] b=new Bookmark[journal.length];
		int l=0;
		for(int i=0;i<journal.length;i++) {
			// Drops journal entries that markDependents marked, so pending changes to removed
			// entries are not sent.
			if(journal[i].kind!=2) {
				b[l++]=journal[i];
			}
		}
		// The new journal holds the surviving changes followed by the deletion records.
		journal=new Bookmark[l+k];
		System.arraycopy(b, 0, journal, 0, l);
		System.arraycopy(deletions, 0, journal, l, k);
	}

	Bookmark() {
	}

	Bookmark(int length) {
		elements=new int[length];
	}
}
