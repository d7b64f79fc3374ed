/*
 * Describes a calculator object file on disk, and walks objects stored as 4-bit nibbles in one
 * static buffer shared by all instances. The constructor reads an 11-byte header and checks its
 * signature. It then points the shared buffer at that header and names the object's type from the
 * prolog code. The static helpers read nibbles from whatever buffer setBuff last installed, so
 * setBuff must come before read, writeToRam, rplKindObject, rplObjectSize or rplSkipObject.
 * rplObjectSize and rplSkipObject recurse into nested objects using the same layout rules; only
 * rplObjectSize checks bounds.
 */
package o2s.emul.hp49gp;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

class HpFile implements Comparable<HpFile> {
    static final private String __D_TAG = "HP49+File";

    /**
     * Prolog codes, compared with the 5-nibble value read at an object's start; each picks a type
     * label and a size layout.
     */
    static private final int SEMI = 0x312b;
    static private final int DORRP = 0x2a96;
    static private final int DOCOL = 0x2d9d;
    static private final int DOCSTR = 0x2a2c;
    static private final int DOREAL = 0x2933;
    static private final int DOEREL = 0x2955;
    static private final int DOFLASHP = 0x26ac;
    static private final int DOCMP = 0x2977;
    static private final int DOECMP = 0x299d;
    static private final int DOCHAR = 0x29bf;
    static private final int DOROMP = 0x2e92;
    static private final int DOLNKARRY = 0x2a0a;
    static private final int DOBINT = 0x2911;
    static private final int DOEXT = 0x2ada;
    static private final int DOEXT0 = 0x2b88;
    static private final int DOEXT1 = 0x2baa;
    static private final int DOEXT2 = 0x2bcc;
    static private final int DOEXT3 = 0x2bee;
    static private final int DOEXT4 = 0x2c10;
    static private final int DOHSTR = 0x2a4e;
    static private final int DOLNGREAL = 0x263a;
    static private final int DOARRY = 0x29e8;
    static private final int DOLNGCMP = 0x2660;
    static private final int DOLIB = 0x2b40;
    static private final int DOBAK = 0x2b62;
    static private final int DOINT = 0x2614;
    static private final int DOCODE = 0x2dcc;
    static private final int DOGROB = 0x2b1e;
    static private final int DOLIST = 0x2a74;
    static private final int DOMINIFONT = 0x26fe;
    static private final int DOSYMB = 0x2ab8;
    static private final int DOMATRIX = 0x2686;
    static private final int DOAPLET = 0x26d5;
	static private final int DOIDNT = 0x2e48;
	static private final int DOLAM = 0x2e6d;
	static private final int DOTAG = 0x2afc;

	private boolean _valid = false;
	private String _nameS = null;
	private String _kindS = null;
	private int _length = 0;
	private File _file = null;
    /**
     * Sized 12, but the constructor fills only bytes 0 to 10, so a header gives 22 readable
     * nibbles.
     */
    private byte[] _data = new byte[12];
    
	/**
	 * _valid is set only when 11 bytes are read and the signature matches; if the read returns
	 * fewer bytes, _kindS stays null. The length is cast to int.
	 */
	public HpFile(File f) {
		_file = f;
		_length = (int)_file.length();
		_nameS = _file.getName();
		_data[0] = 0;
        try {
        	FileInputStream fis = new FileInputStream(_file);
            try {
                if (fis.read(_data, 0, 11) == 11) {
                    if (HpFile.goodFile(_data)) {
                    	_valid = true;
                    	// Leaves the shared static buffer pointing at this header after
                    	// construction.
                    	HpFile.setBuff(_data);
                    	// Nibble 16 is the low nibble of byte 8, so the prolog comes from nibbles
                    	// 16 to 20, which lie in bytes 8 to 10.
                    	_kindS = HpFile.rplKindObject(16);
                    }
                    else
                    	_kindS = "FileType error";
                }
                fis.close();
            } catch (Exception e) {
            	_kindS = "I/O Error";
            }
        } catch (Exception e) {
        	_kindS = "I/O error";
        }
	}
	
	public String name() {
		return _nameS;
	}
	
	public String kind() {
		return _kindS;
	}

	public File file() {
		return _file;
	}
	
	public int length() {
		return _length;
	}
	
	/**
	 * Checks only the first seven bytes, so the array needs at least seven entries.
	 */
	static public boolean goodFile(byte vbs[]) {
    	return (vbs[0] == 'H' && vbs[1] == 'P' && vbs[2] == 'H' && 
    			vbs[3] == 'P' && vbs[4] == '4' && vbs[5] == '9' &&
    			vbs[6] == '-');
    }

    /**
     * Null until setBuff; read dereferences it, so a call with no buffer set throws
     * NullPointerException.
     */
    static private byte [] __buff = null;
    
    // Reads one nibble; the low nibble of each byte comes first
    static private byte read(int a) {
        // Nibble a lives in byte a >> 1; for example, a = 5 is the high nibble of byte 2. Past the
        // end, read logs and returns 0 instead of failing.
        int a1 = a >> 1 ;
        if(a < 2 * __buff.length)
            return (a & 1) == 0 ? ((byte)(__buff[a1] & 0x0f)) : (byte)((__buff[a1] >> 4) & 0x0f) ;
        else
        	Log.d(__D_TAG, "read outside buff") ;
        return 0 ;
    }

    /**
     * Assembles n nibbles little-endian, the first read becoming the lowest 4 bits; nibbles 1, 2,
     * 3 give 0x321.
     */
    static private int read(int addr, int n) {
        int i, d ;
        i = 0 ;
        d = 0 ;
        while(i < n) {
            d |= ((read(addr) & 0x0f) << (i * 4)) ;
            i++ ;
            addr++ ;
        }
        return d ;
    }

    static public void writeToRam(int from, int to, int size) {
        // A do-while, so at least one nibble is written even when size is 0 or negative; source
        // and target addresses advance together.
        do{
            Saturn.write(to++, read(from++)) ;
        }while(--size > 0) ;
    }
    
    static public void setBuff(byte [] buff) {
    	__buff = buff;
    }
    
    static public void resetBuff() {
    	__buff = null;
    }
    
	/**
	 * The address is in nibbles; unmatched codes give "Unknown".
	 */
	static public String rplKindObject(int address) {
		switch(read(address, 5)) {
        case DOEXT: return "Unit";
        case DOCHAR: return "Character";
        case DOSYMB: return "Algebraic";
        case DOCOL: return "Program";
        case DOREAL: return "Real";
        case DOEREL: return "Long Real";
        case DOFLASHP: return "Flash PTR";
        case DOCMP: return "Complex";
        case DOECMP: return "Long Complex";
        case DOROMP: return "Xlib";
        case DOLNKARRY: return "Linkded Array";
        case DOBINT: return "System Binary";
        case DOARRY: return "Array";
        case DOHSTR: return "Binary Integer";
        case DOCSTR: return "String";
        case DOLNGREAL: return "Precision Real";
        case DOGROB: return "Graphic";
        case DOLNGCMP: return "Precision Complex";
        case DOLIB: return "Library";
        case DOBAK: return "Backup";
        case DOINT: return "Precision Integer";
        case DOLIST: return "List";
        case DOAPLET: return "Applet";
        case DOMATRIX: return "Symbolic Matrix";
        case DORRP: return "Directory";
        case DOCODE: return "Code";
        case SEMI: return "Semi";
        case DOTAG: return "Tagged";
        case DOIDNT: return "Global Name";
        case DOLAM: return "Local Name";
        case DOEXT0: return "Library Data";
        case DOEXT1: return "Access Pointer";
        case DOEXT2: return "Font";
        case DOMINIFONT: return "Mini Font";
        case DOEXT3: return "Reserved 3";
        case DOEXT4: return "Reserved 4";
		}
		return "Unknown";
	}

    // Size in nibbles of the object at ptr, or -1 if it does not fit in max nibbles
    static public int rplObjectSize(int ptr, int max) {
    	int result;
    	
    	// Every object needs its 5-nibble prolog; max counts nibbles still available from ptr.
    	if(max < 5) return -1 ;
        switch(read(ptr, 5)) {
        // A size of 0 marks the end of a composite, which stops the loop in the DOLIST group.
        case SEMI:       result = 0; break;  
        case DOROMP:     result = 11; break;
        case DOCHAR:     result = 7; break;
        case DOFLASHP:   result = 12; break;
        case DOBINT:     result = 10; break;
        case DOREAL:     result = 21; break;
        case DOEREL:     result = 26; break;
        case DOCMP:      result = 37; break;
        case DOECMP:     result = 47; break;
        case DOEXT1:     result = 15; break;
        // The length field after the prolog counts itself but not the prolog, so a field of 20
        // gives 5 + 20 = 25 nibbles.
        case DOEXT2:
        case DOEXT3:
        case DOEXT4:
        case DOCODE:
            if(max < 10) return -1 ;
            else result = 5 + read(ptr + 5, 5) ;
            break;
        case DOCSTR:     
        case DOLNKARRY:  
        case DOARRY:     
        case DOGROB:
        case DOHSTR:  
        case DOAPLET:
        case DOMINIFONT:
        case DOBAK:  
        case DOLIB:
        case DOEXT0:  
        case DOINT:   
            if(max < 10) return -1 ;
            else result = 5 + read(ptr + 5, 5) ;
            break;
        // Two length-prefixed parts follow the prolog; with lengths 10 and 15, k = 15 and the size
        // is 15 + 15 = 30, each length checked against max first.
        case DOLNGREAL:     
            if(max < 10) return -1 ;
        	int k = 5 + read(ptr+5, 5) ;
            if(max < k + 5) return -1 ;
            result = k + read(ptr+k, 5);
            break;
        // Four length-prefixed parts chained the same way; each later length is read where the
        // previous part ends.
        case DOLNGCMP:
            if(max < 10) return -1 ;
        	k = 5 + read(ptr+5, 5) ;
            if(max < k + 5) return -1 ;
            k += read(ptr+k, 5);
            if(max < k + 5) return -1 ;
            k += read(ptr+k, 5);
            if(max < k + 5) return -1 ;
            result = k + read(ptr+k, 5);
            break;
        case DOTAG:     // prolog, name length, name, object
        case DOLAM:
        case DOIDNT:
            if(max < 7) return -1 ;
            // 5 prolog nibbles plus a 2-nibble character count, each character taking 2 nibbles; a
            // count of 3 gives 7 + 6 = 13.
            int k1 = 7 + (read(ptr+5, 2)<<1) ;
            if(max < k1) return -1 ;
            // Only a tag holds an object after its name.
            int n = read(ptr, 5) == DOTAG ? rplObjectSize(ptr+k1, (max-k1)) : 0 ;
            if(n == -1) return -1 ;
            if(max < (n + k1)) return -1 ;
            else return (n + k1);
        case DOLIST:  // objects up to the closing SEMI
        case DOSYMB:
        case DOMATRIX:
        case DOEXT:   // Unit
        case DOCOL:   // Program
        	// The first child starts at offset 5. For a program holding one real: i = 5 and the
        	// child size is 21, then i = 26 and the terminator sizes 0, so the result is 31.
        	int i = 0;
        	k = 5;
            do {
                i += k ;
                if(i > max) return -1 ;
                k = rplObjectSize(ptr + i, max - i);
                if(k == -1) return -1 ;
            }while(k > 0) ;
            result = i + 5;
            break;
        // Nibbles 8 to 12 hold an offset measured from nibble 8; 0 means no entries, giving 13
        // nibbles.
        case DORRP:
            if(max < 13) return -1 ;
            else {
                n = read(ptr + 8, 5) ;
                if(n == 0) return 13 ; // This directory has 0 items
                if(max < (n + 8 + 2)) return -1 ; 
                // Moves past the 2-nibble count at that offset, its characters at 2 nibbles each
                // and 4 more nibbles, then ends the size where the object found there ends.
                n = (n + 8 + ((read(ptr + n + 8, 2) <<1 ) + 4));
                if(max < n) return -1 ; 
                int j = rplObjectSize(ptr + n, (max - n)) ;
                if(j == -1) return -1 ; 
                return (n + j) ;
            }
        // Unlisted prologs count as the 5-nibble prolog alone.
        default:         result = 5; break;
        }
        // A fixed or length-based size larger than max is reported as -1.
        return (max < result) ? -1 : result;
    }

    // Address of the nibble following the object at a
    static public int rplSkipObject(int a) {
        // Uses the same layouts as rplObjectSize but returns an end address and does no bounds
        // checks, so corrupt lengths can lead to reads outside the buffer.
        int l1, k;
        switch(read(a, 5)) {
        case SEMI:       l1 = 0; break;  
        case DOROMP:     l1 = 11; break;
        case DOCHAR:     l1 = 7; break;
        case DOFLASHP:   l1 = 12; break;
        case DOBINT:     l1 = 10; break;
        case DOREAL:     l1 = 21; break;
        case DOEREL:     l1 = 26; break;
        case DOCMP:      l1 = 37; break;
        case DOECMP:     l1 = 47; break;
        case DOEXT1:     l1 = 15; break;
        case DOEXT2:
        case DOEXT3:
        case DOEXT4:
        case DOCODE:
            // The same 5-plus-length rule as rplObjectSize, added to a.
            l1 = 5 + read(a + 5, 5) ;
            break;
        case DOCSTR:     
        case DOLNKARRY:  
        case DOARRY:     
        case DOGROB:
        case DOHSTR:  
        case DOAPLET:
        case DOMINIFONT:
        case DOBAK:  
        case DOLIB:
        case DOEXT0:  
        case DOINT:   
            l1 = 5 + read(a + 5, 5) ;
            break ;
        // Adds both part lengths in turn, then returns an absolute address rather than a size.
        case DOLNGREAL:     
            k = 5 ;
            k += read(a + k, 5);
            k += read(a + k, 5);
            return k + a;
        case DOLNGCMP:
            k = 5 ; k += read(a + k, 5);
            k += read(a + k, 5);
            k += read(a + k, 5);
            k += read(a + k, 5);
            return k + a;
        case DOTAG:     // prolog, name length, name, object
        case DOLAM:
        case DOIDNT:
            // k is just past the name; only a tag carries an object after the name, which is
            // skipped in turn.
            k = (7 + ((read(a + 5, 2)<<1))) + a ;
            return read(a, 5) == DOTAG ? rplSkipObject(k) : k ;
        case DOLIST:  // objects up to the closing SEMI
        case DOSYMB:
        case DOMATRIX:
        case DOEXT:   // Unit
        case DOCOL:   // Program
            k = a + 5;
            // Skipping a terminator returns its own address because its size is 0, which ends the
            // loop; adding 5 steps over the terminator.
            while((l1 = rplSkipObject(k)) != k) {
            	k = l1;
            }
            return l1 + 5;
        case DORRP:
            k = a + 8 ; 
            // An offset of 0 returns a + 13, the end of an empty directory.
            if((l1 = read(k, 5)) == 0) return k + 5 ; // This directory has 0 items
            l1 += k;                                // nib pointer ... start of keys first
            l1 += (read(l1, 2) <<1 ) + 4;          // first key after the subdirectory
            return rplSkipObject(l1) ;
        // Unknown prologs skip 5 nibbles.
        default:
            return a + 5 ;
        }
        return (a + l1); 
    }
    /**
     * Invalid files sort after valid ones and tie with each other; valid files are ordered by file
     * name.
     */
    public int compareTo(HpFile other) {
		if(!_valid && !other._valid)
			return 0;
		else if(!_valid)
			return 1;
		else if(!other._valid)
			return -1;
		else
			return _nameS.compareTo(other._nameS);
	}
}
