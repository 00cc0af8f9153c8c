import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

class Bookmark {
	int kind;
	String name;
	String description;
	int storeKey;
	int sequence;
	int parentKey;
	int parentSequence;
	boolean isFolder=false;
	private static byte[] b=null;
	private static Bookmark[] bm=null;
	private static Bookmark[] journal=null;
	static long time=0;
	private static int revision=0;
	private static int seq;
	private static boolean[] marked=null;
	int pageIndex;
	int scrollOffset;
	int lastOpened;
	Image thumbnail;
	int[] childIndices;
	
	Bookmark(int kind, int storeKey,int sequence,int parentKey,int parentSequence,boolean isFolder, String name,String description) {
		super();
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
	 * The layout is big-endian: marker byte 0, time (6 bytes), counter (4), revision (4) and entry
	 * count (2). Each entry then holds kind, store key (4) and sequence (4). Kind 0 adds parent
	 * key, parent sequence, a folder flag, and name and description each as a 2-byte length plus
	 * bytes. Header fields therefore sit at offsets 1, 7 and 11.
	 */
	static byte[] serialize(Bookmark[] bm,int seq, int revision,long time) throws Exception {
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		baos.write(0);
		baos.write(toBytesLong(time, 6));
		baos.write(toBytes(seq,4));
		baos.write(toBytes(revision,4));
		baos.write(toBytes(bm.length,2));
		for(int i=0;i<bm.length;i++) {
			Bookmark b=bm[i];
			baos.write(b.kind);
			baos.write(toBytes(b.storeKey,4));
			baos.write(toBytes(b.sequence,4));
			if(bm[i].kind==0) {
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
	
	static int readFirstCounter(byte[] b) {
		return readInt(b, 7,4);
	}
	
	static int readRevision(byte[] b) {
		return readInt(b, 11,4);
	}
	
	static Bookmark[] deserialize(byte[] b) {
		int p=0;
		Bookmark[] r;
		int b1=b[p++]&0xff;
		// A nonzero first byte is not this format, so null is returned.
		if(b1!=0) return null;
		p+=6+4+4;
		r=new Bookmark[readInt(b,p,2)];
		p+=2;
		for(int i=0;i<r.length;i++) {
			Bookmark bm;
			
			b1=b[p++]&0xff;
			int sk=readInt(b,p,4);p+=4;
			int seq=readInt(b,p,4);p+=4;
			if(b1==0) {
				int pk=readInt(b,p,4);p+=4;
				int ps=readInt(b,p,4);p+=4;
				boolean isFolder=(b[p++]&0xff)==1;
				b1=readInt(b,p,2);p+=2;
				String nm=new String(b,p,b1);
				p+=b1;
				b1=readInt(b,p,2);p+=2;
				String desc=new String(b,p,b1);
				p+=b1;
				bm=new Bookmark(0,sk,seq,pk,ps,isFolder,nm,desc);
			} else {
				// Entries other than kind 0 carry only their keys, so their names come back empty.
				bm=new Bookmark(b1,sk,seq,0,0,false,"","");
			}
			r[i]=bm;
		}
		return r;
	}
	
	static byte[] toBytes(int i, int noc) {
			byte[] buf=new byte[noc];
			// Keeps the low noc bytes, most significant first: toBytes(258,2) gives {1,2}.
			for(int l=0;l<buf.length;l++) buf[l]=(byte)((i>>((noc-l-1)*8))&0xff);
			return buf;
	}
	
	static byte[] toBytesLong(long i, int noc) {
			byte[] buf=new byte[noc];
			for(int l=0;l<buf.length;l++) buf[l]=(byte)((i>>((noc-l-1)*8))&0xff);
			return buf;
		}
	
	static int readInt(byte[] b,int start,int noc) {
		int r=0;
		for(int i=start;i<start+noc;i++) {
			r|=(b[i]&0xff)<<(8*(noc-(i-start)-1));
		}
		return r;
	}
	
	static long readLong(byte[] b,int start,int noc) {
		long r=0;
		for(int i=start;i<start+noc;i++) {
			r|=((long)b[i]&0xff)<<(8*((long)noc-(i-start)-1));
		}
		return r;
	}
	
	static byte[] encodeString(String s) {
		if(s==null) return new byte[0];
		return s.getBytes();
	}
	
	static void load(int startSeq) {
		byte[] b=BrowserCanvas.readRecord(21480, 20480);
		time=readTime(b);
		startSeq=readFirstCounter(b);
		revision=readRevision(b);
		bm=deserialize(b);
		b=BrowserCanvas.readRecord(41960, 20480);
		journal=deserialize(b);
		seq=readInt(BrowserCanvas.readRecord(62440, 4),0,4);
		// Sequence 0 is the root that top-level entries name as parent, so numbering starts at 1.
		if(seq==0) seq=1;
	}

	static Bookmark[] getBookmarks() {
		if(bm==null) {
			load(0);
		}
		return bm;
	}

	static void add(String name, String description,int parentKey,int parentSequence) {
		append(new Bookmark(0,0,0,parentKey,parentSequence,false,name,description));
	}

	private static void append(Bookmark bi) {
		int s=seq;
		for(int i=0;i<bm.length;i++) {
			// The new sequence exceeds both the counter and every existing sequence. With counter
			// 3 and sequences 5 and 2 it is 6, and the counter becomes 7.
			if(s<=bm[i].sequence+1) s=(bm[i].sequence+1);
		}
		bi.sequence=s;
		seq=s+1;
		Bookmark[] c=new Bookmark[bm.length+1];
		System.arraycopy(bm, 0, c, 0, bm.length);
		// The same object goes into both list and journal, so later edits show in both.
		c[bm.length]=bi;
		bm=c;
		c=new Bookmark[journal.length+1];
		System.arraycopy(journal, 0, c, 0, journal.length);
		c[journal.length]=bi;
		journal=c;
	}

	static int addAndGetSequence(String name, int parentKey, int parentSequence) {
		append(new Bookmark(0,0,0,parentKey,parentSequence,true,name,""));
		// append left seq at the new sequence plus one.
		return seq-1;
	}

	/**
	 * Requeues every stored entry as new. Keys are cleared and each entry joins a journal headed
	 * by a kind-4 marker, at most once per sequence.
	 */
	static void resetRecords() {
		if(revision==0 || bm==null) return;
		journal=new Bookmark[1];
		journal[0]=new Bookmark(4,0,0,0,0,false,"","");
		for(int i=0;i<bm.length;i++) {
			Bookmark b=bm[i];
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
		if(revision==0 || bm==null) return;
		journal=new Bookmark[1];
		journal[0]=new Bookmark(5,0,0,0,0,false,"","");
		bm=new Bookmark[0];
		time=0;
	}

	static void update(Bookmark m, String name, String description,int parentSequence) {
		m.name=name;
		m.description=description;
		m.parentSequence=parentSequence;
		m.parentKey=0;
		for(int i=0;i<bm.length;i++) {
			// The parent key becomes the parent's store key, or 0 if no entry has that sequence.
			if(bm[i].sequence==m.parentSequence) m.parentKey=bm[i].storeKey;
		}
		int j;
		boolean found=false;
		for(j=0;j<journal.length;j++) {
			if(journal[j].sequence==m.sequence) {
				journal[j]=m;
				found=true;
				break;
			}
		}
		// The journal holds one entry per sequence, so an earlier edit is replaced.
		if(!found) {
			Bookmark[] bb=new Bookmark[journal.length+1];
			System.arraycopy(journal,0,bb,0,journal.length);
			bb[journal.length]=m;
			journal=bb;
		}
	}

	static void save(int startSeq) throws Exception {
		// Only entries reachable from the root (parent sequence 0) through their parents are kept;
		// orphans are dropped.
		marked=new boolean[bm.length];
		markReachable(bm,0);
		Bookmark[] s=new Bookmark[bm.length];
		int j=0;
		for(int k=0;k<marked.length;k++) {
			if(marked[k]) s[j++]=bm[k];
		}
		bm=new Bookmark[j];
		System.arraycopy(s,0,bm,0,bm.length);
		byte[] b=serialize(bm, startSeq, revision, time);
		byte[] b1=serialize(journal, startSeq, revision, time);
		// Sizes are checked before any write, so an oversize list leaves the stored records
		// untouched, though the in-memory list is already pruned.
		if(b.length>20480 || b1.length>20480) throw new Exception();
		BrowserCanvas.writeRecord(62440, toBytes(seq,4));
		BrowserCanvas.writeRecord(21480, b);
		BrowserCanvas.writeRecord(41960, b1);
	}
	
	static void markReachable(Bookmark[] bs, int seq) {
		for(int i=0;i<bs.length;i++) {
			if(bs[i].parentSequence==seq) {
				// The mark keeps parent cycles from recursing forever.
				if(!marked[i]) {
					marked[i]=true;
					markReachable(bs, bs[i].sequence);
				}
			}
		}
	}

	static byte[] serializeJournal(int seq) throws Exception {
		return serialize(journal, seq, revision, time);
	}

	/**
	 * Applies a received journal. Kind 3 assigns a store key to a local sequence, kind 0 adds or
	 * updates by store key, and kind 1 deletes. Kinds 4 and 5 reset or clear only after everything
	 * else.
	 */
	static void merge(byte[] s) throws Exception {
		int seq=readFirstCounter(s);
		revision=readRevision(s);
		time=readTime(s);
		Bookmark[] s1=deserialize(s);
		boolean clear=false;
		boolean reset=false;
		for(int i=0;i<s1.length;i++) {
			if(s1[i].kind==3) {
				for(int j=0;j<bm.length;j++) {
					if(bm[j].sequence==s1[i].sequence) {
						bm[j].storeKey=s1[i].storeKey;
						if(bm[j].isFolder) {
							for(int k=0;k<bm.length;k++) {
								if(bm[j].sequence==bm[k].parentSequence) bm[k].parentKey=bm[j].storeKey; 
							}
						}
					}
				}
			} else if(s1[i].kind==0) {
				int j;
				for(j=0;j<bm.length;j++) {
					if(bm[j].storeKey!=s1[i].storeKey) continue;
					bm[j].name=s1[i].name;
					bm[j].description=s1[i].description;
					bm[j].parentKey=s1[i].parentKey;
					if(bm[j].parentKey!=0) {
						for(int k=0;k<bm.length;k++) {
							if(bm[k].storeKey==bm[j].parentKey) {
								bm[j].parentSequence=bm[k].sequence;
								break;
							}
						}
					} else {
						bm[j].parentSequence=0;
					}
					if(bm[j].isFolder) {
						for(int k=0;k<s1.length;k++) {
							// Incoming children name this folder by store key; point them at its
							// local sequence.
							if(bm[j].storeKey==s1[k].parentKey) s1[k].parentSequence=bm[j].sequence;
						}
						for(int k=0;k<bm.length;k++) {
							if(bm[j].storeKey==bm[k].parentKey) bm[k].parentSequence=bm[j].sequence;
						}
					}
					break;
				}
				if(j>=bm.length) {
					// append gives the entry a fresh local sequence, which its children then take.
					append(s1[i]);
					if(s1[i].isFolder) {
						for(int k=0;k<s1.length;k++) {
							if(s1[i].storeKey==s1[k].parentKey) s1[k].parentSequence=s1[i].sequence;
						}
						for(int k=0;k<bm.length;k++) {
							if(s1[i].storeKey==bm[k].parentKey) bm[k].parentSequence=s1[i].sequence;
						}
					}
					for(int k=0;k<bm.length;k++) {
						if(s1[i].parentKey!=0 && bm[k].storeKey==s1[i].parentKey) {
							s1[i].parentSequence=bm[k].sequence;
							break;
						}
					}
				}
			} else if(s1[i].kind==1) {
				markDependents(bm,s1[i]);
			} else if(s1[i].kind==4) {
				reset=true;
			} else if(s1[i].kind==5) {
				clear=true;
			}
		}
		Bookmark[] temp=new Bookmark[bm.length];
		int j=0;
		// Drops deleted entries and any without a store key or positive sequence, then empties the
		// journal.
		for(int i=0;i<bm.length;i++) {
			if(bm[i].kind==2 || bm[i].kind==1) continue;
			if(bm[i].storeKey<=0 || bm[i].sequence<=0) continue;
			temp[j++]=bm[i];
		}
		bm=new Bookmark[j];
		System.arraycopy(temp, 0, bm, 0, bm.length);
		journal=new Bookmark[0];
		if(reset) resetRecords();
		if(clear) clearAll();
	}

	private static void markDependents(Bookmark[] bs, Bookmark k) {
		marked=new boolean[bs.length];
		markDependentsRecursive(bs,k);
	}

	private static void markDependentsRecursive(Bookmark[] bs,
			Bookmark k) {
		for(int i=0;i<bs.length;i++) {
			// A key or sequence of 0 means unset and never matches.
			if(!(k.storeKey!=0 && bs[i].storeKey==k.storeKey) &&
					!(k.sequence!=0 && bs[i].sequence==k.sequence)) continue;
			bs[i].kind=2;
			for(int j=0;j<journal.length;j++) {
				if((k.storeKey!=0 && journal[j].storeKey==k.storeKey)||(k.sequence!=0 && journal[j].sequence==k.sequence)) journal[j].kind=2;
			}
			break;
		}
		for(int i=0;i<bs.length;i++) {
			// Skips non-children and entries already visited; only folders get marked.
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

	static void remove(Bookmark mi) {
		markDependents(bm,mi);
		Bookmark[] r=new Bookmark[bm.length];
		Bookmark[] r2=new Bookmark[bm.length];
		int j=0;
		int k=0;
		for(int i=0;i<bm.length;i++) {
			if(bm[i].kind!=2) {
				r[j++]=bm[i];
			} else {
				// Removed entries that have a store key become kind-1 deletions queued in the
				// journal; the others simply vanish.
				if(bm[i].storeKey!=0) {
					bm[i].kind=1;
					r2[k++]=bm[i];
				}
			}
		}
		bm=new Bookmark[j];
		System.arraycopy(r, 0, bm, 0, bm.length);
		Bookmark[] b=new Bookmark[journal.length];
		int l=0;
		// Journal edits of removed entries are discarded.
		for(int i=0;i<journal.length;i++) {
			if(journal[i].kind!=2) {
				b[l++]=journal[i];
			}
		}
		journal=new Bookmark[l+k];
		System.arraycopy(b, 0, journal, 0, l);
		System.arraycopy(r2, 0, journal, l, k);
	}

	Bookmark() {
	}

	Bookmark(int noc) {
		childIndices=new int[noc];
	}
}
