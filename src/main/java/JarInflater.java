/*
 * Finds an entry by scanning the zip central directory backwards from its end record, then returns
 * its bytes either as a view of the stored data or after running a self-contained RFC 1951
 * inflater into a fresh buffer. The inflater keeps pos, bitBuf, bitCnt, out and outLen in fields
 * shared by bits, decode, inflate and codes, so openEntry checks pos and outLen only after inflate
 * returns, and one instance handles one decode at a time. Length and distance tables are built
 * once in the static block, and the fixed Huffman tables are built on the first fixed block.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one entry of a zip/jar held in memory. Entries are found through the central
 * directory; stored (method 0) and deflated (method 8, RFC 1951) entries are supported.
 * CLDC has no java.util.zip, so the inflater is its own.
 */
class JarInflater {
	private byte[] jar;
	// inflater state: input position and bit buffer, output buffer
	private int pos;
	private int bitBuf;
	private int bitCnt;
	private byte[] out;
	private int outLen;

	private static final int[] ORDER={16,17,18,0,8,7,9,6,10,5,11,4,12,3,13,2,14,1,15};
	private static final int[] LBASE=new int[29];
	private static final int[] LEXT=new int[29];
	private static final int[] DBASE=new int[30];
	private static final int[] DEXT=new int[30];
	private static int[] fixedLit;
	private static int[] fixedDist;

	static {
		int base=3;
		for (int i=0; i<28; i++) {
			// Codes 0-7 take no extra bits, and each later group of four takes one more; e.g. i=8
			// has 1 extra bit and base 11 (3 plus eight codes of one length each).
			LEXT[i]=i<8 ? 0 : (i>>2)-1;
			LBASE[i]=base;
			base+=1<<LEXT[i];
		}
		// Code 28 is pinned to 258 with LEXT[28] left at 0 instead of following the pattern.
		LBASE[28]=258;
		base=1;
		for (int i=0; i<30; i++) {
			// Distance codes 0-3 take no extra bits, and each later pair takes one more; e.g. i=4
			// has 1 extra bit and base 5.
			DEXT[i]=i<4 ? 0 : (i>>1)-1;
			DBASE[i]=base;
			base+=1<<DEXT[i];
		}
	}

	JarInflater(byte[] jar) {
		this.jar=jar;
	}

	/**
	 * Returns a stream of the uncompressed bytes of the entry whose name equals name exactly.
	 * Throws when the entry is absent, its method unsupported or its data corrupt.
	 */
	InputStream openEntry(String name) throws IOException {
		byte[] want=utf8(name);
		// end of central directory record, searched backwards past any archive comment
		int e=jar.length-22;
		// A signature match counts only if its 22 bytes plus the comment length at offset 20 fit
		// inside the array.
		while (e>=0 && (u32(e)!=0x06054b50 || e+22+u16(e+20)>jar.length)) {
			e--;
		}
		if (e<0) {
			throw new IOException();
		}
		int count=u16(e+10);
		int p=u32(e+16);
		for (int k=0; k<count; k++) {
			if (u32(p)!=0x02014b50) {
				break;
			}
			int nameLen=u16(p+28);
			if (nameLen==want.length && same(p+46, want)) {
				int method=u16(p+10);
				int csize=u32(p+20);
				int usize=u32(p+24);
				int lho=u32(p+42);
				if (u32(lho)!=0x04034b50) {
					throw new IOException();
				}
				// The data follows the 30-byte local header plus the local name and extra lengths,
				// which may differ from the central directory's.
				int data=lho+30+u16(lho+26)+u16(lho+28);
				if (method==0) {
					if (csize!=usize || data+usize>jar.length) {
						throw new IOException();
					}
					return new ByteArrayInputStream(jar, data, usize);
				}
				if (method!=8) {
					throw new IOException();
				}
				inflate(data, usize);
				// A stream that ends short of usize, or reads past the compressed size, is
				// rejected.
				if (outLen!=usize || pos>data+csize) {
					throw new IOException();
				}
				byte[] b=out;
				out=null;
				return new ByteArrayInputStream(b);
			}
			// Each central record is 46 bytes plus its name, extra field and comment lengths.
			p+=46+nameLen+u16(p+30)+u16(p+32);
		}
		throw new IOException(name);
	}

	void close() {
		jar=null;
		out=null;
	}

	private int u16(int p) {
		return (jar[p]&255)|(jar[p+1]&255)<<8;
	}

	private int u32(int p) {
		return u16(p)|u16(p+2)<<16;
	}

	private boolean same(int p, byte[] b) {
		for (int i=0; i<b.length; i++) {
			if (jar[p+i]!=b[i]) {
				return false;
			}
		}
		return true;
	}

	private static byte[] utf8(String s) {
		// Each char encodes to at most three bytes, so this bounds the buffer.
		byte[] b=new byte[s.length()*3];
		int n=0;
		for (int i=0; i<s.length(); i++) {
			int c=s.charAt(i);
			if (c<0x80) {
				b[n++]=(byte)c;
			} else if (c<0x800) {
				b[n++]=(byte)(0xC0|c>>6);
				b[n++]=(byte)(0x80|c&63);
			} else {
				b[n++]=(byte)(0xE0|c>>12);
				b[n++]=(byte)(0x80|(c>>6)&63);
				b[n++]=(byte)(0x80|c&63);
			}
		}
		byte[] r=new byte[n];
		System.arraycopy(b, 0, r, 0, n);
		return r;
	}

	// ---- RFC 1951 inflater ----

	private int bits(int n) {
		while (bitCnt<n) {
			// Bits are consumed least significant first, and each new byte goes above those
			// already buffered.
			bitBuf|=(jar[pos++]&255)<<bitCnt;
			bitCnt+=8;
		}
		int v=bitBuf&((1<<n)-1);
		bitBuf>>>=n;
		bitCnt-=n;
		return v;
	}

	/** Canonical Huffman table: h[1..15] = number of codes of each length, h[16..] = symbols. */
	private static int[] table(int[] lens, int off, int n) {
		int[] h=new int[16+n];
		int[] next=new int[16];
		for (int i=0; i<n; i++) {
			h[lens[off+i]]++;
		}
		// next[len] is the first symbol slot for codes of that length, so symbols are sorted by
		// length and then by value, as canonical codes require.
		for (int len=1; len<15; len++) {
			next[len+1]=next[len]+h[len];
		}
		for (int i=0; i<n; i++) {
			if (lens[off+i]!=0) {
				h[16+next[lens[off+i]]++]=i;
			}
		}
		return h;
	}

	private int decode(int[] h) {
		int code=0;
		int first=0;
		int index=0;
		for (int len=1; len<16; len++) {
			code|=bits(1);
			int count=h[len];
			// code-first is the offset among codes of this length; e.g. in the fixed table,
			// lengths 1-6 are empty, so a 7-bit code c<24 returns symbol 256+c.
			if (code-first<count) {
				return h[16+index+code-first];
			}
			index+=count;
			first=(first+count)<<1;
			code<<=1;
		}
		throw new RuntimeException();
	}

	private void inflate(int start, int size) {
		pos=start;
		bitBuf=0;
		bitCnt=0;
		out=new byte[size];
		outLen=0;
		int last;
		do {
			last=bits(1);
			int type=bits(2);
			if (type==0) {
				// bits() fetches bytes only on demand, so at most the rest of one byte is dropped,
				// and pos is then byte-aligned.
				bitBuf=0;
				bitCnt=0;
				int len=u16(pos);
				if ((len^u16(pos+2))!=0xFFFF) {
					throw new RuntimeException();
				}
				pos+=4;
				System.arraycopy(jar, pos, out, outLen, len);
				pos+=len;
				outLen+=len;
			} else if (type==1) {
				if (fixedLit==null) {
					int[] lens=new int[288];
					for (int i=0; i<288; i++) {
						lens[i]=i<144 ? 8 : i<256 ? 9 : i<280 ? 7 : 8;
					}
					fixedLit=table(lens, 0, 288);
					for (int i=0; i<30; i++) {
						lens[i]=5;
					}
					fixedDist=table(lens, 0, 30);
				}
				codes(fixedLit, fixedDist);
			} else if (type==2) {
				int nlen=bits(5)+257;
				int ndist=bits(5)+1;
				int ncode=bits(4)+4;
				int[] lens=new int[19];
				for (int i=0; i<ncode; i++) {
					// Code-length lengths arrive in ORDER sequence, and those not sent stay 0.
					lens[ORDER[i]]=bits(3);
				}
				int[] h=table(lens, 0, 19);
				lens=new int[nlen+ndist];
				for (int i=0; i<nlen+ndist;) {
					int sym=decode(h);
					if (sym<16) {
						lens[i++]=sym;
					} else {
						int len=0;
						int rep;
						if (sym==16) {
							// Symbol 16 repeats the previous length 3-6 times; 17 and 18 repeat
							// zero 3-10 and 11-138 times.
							len=lens[i-1];
							rep=3+bits(2);
						} else if (sym==17) {
							rep=3+bits(3);
						} else {
							rep=11+bits(7);
						}
						while (rep-->0) {
							lens[i++]=len;
						}
					}
				}
				codes(table(lens, 0, nlen), table(lens, nlen, ndist));
			} else {
				throw new RuntimeException();
			}
		} while (last==0);
	}

	private void codes(int[] lit, int[] dist) {
		while (true) {
			int sym=decode(lit);
			if (sym<256) {
				out[outLen++]=(byte)sym;
			} else if (sym==256) {
				return;
			} else {
				sym-=257;
				int len=LBASE[sym]+bits(LEXT[sym]);
				sym=decode(dist);
				int d=DBASE[sym]+bits(DEXT[sym]);
				// Copying one byte at a time lets d<len repeat output; e.g. d=1, len=5 writes the
				// last byte five times.
				if (d>outLen) {
					throw new RuntimeException();
				}
				while (len-->0) {
					out[outLen]=out[outLen-d];
					outLen++;
				}
			}
		}
	}
}
