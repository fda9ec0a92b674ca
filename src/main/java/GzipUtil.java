import java.io.IOException;
import java.io.InputStream;

/**
 * Helper routines for gzip header handling and deflate decoding.
 */
public final class GzipUtil {
    /** Extra bit counts and base values of the length codes, stored in pairs. */
    public static final int[] lengthBase = new int[58];
    static
    {
        // Even slots hold the extra bit count and odd slots the base length, so symbol 257+k uses
        // slots 2k and 2k+1; slot 0 stays 0, so length 3 takes no extra bits.
        lengthBase[1] = 3;
        lengthBase[3] = 4;
        lengthBase[5] = 5;
        lengthBase[7] = 6;
        lengthBase[9] = 7;
        lengthBase[11] = 8;
        lengthBase[13] = 9;
        lengthBase[15] = 10;
        // From here the extra bit count grows by one every four codes, and each base is the
        // previous base plus 2 to the power of the previous extra bit count, e.g. 11 + 2 = 13.
        lengthBase[16] = 1;
        lengthBase[17] = 11;
        lengthBase[18] = 1;
        lengthBase[19] = 13;
        lengthBase[20] = 1;
        lengthBase[21] = 15;
        lengthBase[22] = 1;
        lengthBase[23] = 17;
        lengthBase[24] = 2;
        lengthBase[25] = 19;
        lengthBase[26] = 2;
        lengthBase[27] = 23;
        lengthBase[28] = 2;
        lengthBase[29] = 27;
        lengthBase[30] = 2;
        lengthBase[31] = 31;
        lengthBase[32] = 3;
        lengthBase[33] = 35;
        lengthBase[34] = 3;
        lengthBase[35] = 43;
        lengthBase[36] = 3;
        lengthBase[37] = 51;
        lengthBase[38] = 3;
        lengthBase[39] = 59;
        lengthBase[40] = 4;
        lengthBase[41] = 67;
        lengthBase[42] = 4;
        lengthBase[43] = 83;
        lengthBase[44] = 4;
        lengthBase[45] = 99;
        lengthBase[46] = 4;
        lengthBase[47] = 115;
        lengthBase[48] = 5;
        lengthBase[49] = 131;
        lengthBase[50] = 5;
        lengthBase[51] = 163;
        // Slot 56 stays 0, so the last length code has no extra bits and always means exactly 258.
        lengthBase[52] = 5;
        lengthBase[53] = 195;
        lengthBase[54] = 5;
        lengthBase[55] = 227;
        lengthBase[57] = 258;
    }
    /** Extra bit counts and base values of the distance codes, stored in pairs. */
    public static final int[] distBase = new int[60];

    static
    {
        // Same pair layout as lengthBase: distance code k uses slot 2k for extra bits and slot
        // 2k+1 for the base, covering 30 codes.
        distBase[1] = 1;
        distBase[3] = 2;
        distBase[5] = 3;
        distBase[7] = 4;
        // From code 4 on, every two codes add one extra bit, e.g. code 4 reads 1 extra bit from
        // base 5, giving distances 5 to 6.
        distBase[8] = 1;
        distBase[9] = 5;
        distBase[10] = 1;
        distBase[11] = 7;
        distBase[12] = 2;
        distBase[13] = 9;
        distBase[14] = 2;
        distBase[15] = 13;
        distBase[16] = 3;
        distBase[17] = 17;
        distBase[18] = 3;
        distBase[19] = 25;
        distBase[20] = 4;
        distBase[21] = 33;
        distBase[22] = 4;
        distBase[23] = 49;
        distBase[24] = 5;
        distBase[25] = 65;
        distBase[26] = 5;
        distBase[27] = 97;
        distBase[28] = 6;
        distBase[29] = 129;
        distBase[30] = 6;
        distBase[31] = 193;
        distBase[32] = 7;
        distBase[33] = 257;
        distBase[34] = 7;
        distBase[35] = 385;
        distBase[36] = 8;
        distBase[37] = 513;
        distBase[38] = 8;
        distBase[39] = 769;
        distBase[40] = 9;
        distBase[41] = 1025;
        distBase[42] = 9;
        distBase[43] = 1537;
        distBase[44] = 10;
        distBase[45] = 2049;
        distBase[46] = 10;
        distBase[47] = 3073;
        distBase[48] = 11;
        distBase[49] = 4097;
        distBase[50] = 11;
        distBase[51] = 6145;
        distBase[52] = 12;
        distBase[53] = 8193;
        distBase[54] = 12;
        distBase[55] = 12289;
        distBase[56] = 13;
        distBase[57] = 16385;
        distBase[58] = 13;
        distBase[59] = 24577;
    }
    
    /**
     * Given a list of (bit length)s, assign the corresponding unreversed codewords.
     * 
     * @param code code[i] must be assigned the code which is represented by bit pattern lens[i]
     * @param lens The bit length
     */
    public static final void assignHuffmanCodes(final int[] code, final byte[] lens) {
        // Find the longest code length
        int max = 0;
        // A zero entry counts as no code, so an all-zero lens gives max 0 and every code is left
        // unchanged.
        for (int i = 0; i < lens.length; i++) {
            max = (max > lens[i]) ? max : lens[i];
        }

        // Generate the counts of each length
        short[] count = new short[max + 1];
        for (int i = 0; i < lens.length; i++) {
            // Bucket 0 is counted here and then cleared below, so unused symbols never shift the
            // first code of length 1.
            count[lens[i]]++;
        }

        // Find the numerical value of the smallest code for each (code length)
        int c = 0;
        int[] nextCode = new int[max + 1];
        count[0] = 0;

        for (int bit = 1; bit <= max; bit++) {
            // The first code of each length is the previous first code plus the number of codes of
            // the previous length, shifted left by one; lengths 2,2,3,3 give first codes 00 and
            // 100.
            c = (c + count[bit - 1]) << 1;

            nextCode[bit] = c;
        }

        // Assign numerical values to all codes
        for (int n = 0; n < code.length; n++) {
            // Symbols of equal length get consecutive codes in symbol order, which the decode tree
            // depends on; code and lens must be at least as long as each other as this loop reads.
            int curLen = lens[n];
            if (curLen != 0) {
                code[n] = nextCode[curLen];
                nextCode[curLen]++;
            }
        }
    }
    
    /**
     * Reverse the order of tree codes.
     * 
     * @param src Source code
     * @param codeLen Number of bits for each code
     */
    public static final void reverseBits(final int[] src, final byte[] codeLen) {
        for (int i = 0; i < src.length; i++) {
            int n = src[i];
            int reversed = 0;

            for (int bit = 0; bit < codeLen[i]; bit++) {
                // Bit 0 of the code is shifted in first, so it ends up in the highest of the
                // codeLen bits.
                reversed |= (n >>> bit) & 0x01;
                reversed <<= 1;
            }
            // The loop shifts once too often, and this undoes the last shift; a zero length gives
            // 0.
            src[i] = (reversed >>> 1);
        }
    }
    
    /**
     * Initialize fixed decoding tables to decompress a DEFLATE block.
     * 
     * @param lencode Receives the bit-reversed literal/length codes
     * @param lenlen Receives the bit length of each literal/length code
     * @param distcode Receives the bit-reversed distance codes
     * @param distlen Receives the bit length of each distance code
     */
    public static final void buildFixedTables(final int[] lencode, final byte[] lenlen, final int[] distcode, final byte[] distlen) {
        // Prepare code list
        for (int i = 0x00; i <= 0x8f; i++) {
            // Symbols 0 to 143 get 8-bit codes starting at 48, 144 to 255 get 9-bit codes from
            // 400, 256 to 279 7-bit codes from 0 and 280 to 285 8-bit codes from 192.
            lencode[i] = 48 + i;
            lenlen[i] = 8;
        }
        for (int i = 0x90; i <= 0xff; i++) {
            lencode[i] = 400 + i - 0x90;
            lenlen[i] = 9;
        }
        for (int i = 0x100; i <= 0x117; i++) {
            lencode[i] = i - 0x100;
            lenlen[i] = 7;
        }
        for (int i = 0x118; i < 0x11e; i++) {
            // -88 + 0x118 = 192, the first of the remaining 8-bit codes after the 144 codes from
            // 48.
            lencode[i] = -88 + i;
            lenlen[i] = 8;
        }
        
        // Codes are reversed because deflate sends Huffman codes starting from their highest bit
        // while the bit buffer is read from its lowest bit.
        reverseBits(lencode, lenlen);
        
        // All fixed distance codes are 5 bits long and equal their symbol number.
        for (int i = 0; i < distcode.length; i++) {
            distcode[i] = i;
            distlen[i] = 5;
        }

        reverseBits(distcode, distlen);
    }
    
    /**
     * build the decode tree.
     * 
     * The array, given in codeLen, stores the lengths of the codewords
     * for each symbol. If a symbol has no codeword, its entry in codeLen is 0.
     * 
     * @param code code[i] must be assigned the code which is represented by bit pattern lens[i]
     * @param codeLen The bit length
     * @param values The value stored in the leaf of each symbol
     * @param decodeTree The decode tree to build
     */
    public static final void buildDecodeTree(final int[] code, final byte[] codeLen, final int[] values, short[] decodeTree) {
        // initialize decode tree
    	for (int i = 0; i < decodeTree.length; i++) {
			decodeTree[i] = 0;
		}
        // Node n uses slots 2n and 2n+1; node 0 is the root, so an index of 0 met while decoding
        // means a path no code reached.
        short nextPtr = 1;

        for (short sym = 0; sym < code.length; sym++) {
            if (codeLen[sym] == 0) {
                continue;
            }
            // begin build tree
            short ptr = 0;
            // Code bits are taken from the lowest bit up, which matches the reversed codes from
            // reverseBits.
            for (short i = 0; i < codeLen[sym]; i++) {
            	
                // A 0 left slot means the node has no children yet, so both children are allocated
                // at once.
                if (decodeTree[ptr << 1] == 0) {
                	decodeTree[ptr << 1] = nextPtr;
                	nextPtr++;
                	
                	decodeTree[(ptr << 1) + 1] = nextPtr;
                	nextPtr++;
                }
                ptr = decodeTree[ (ptr << 1) + ((code[sym] >>> i) & 0x01) ];
            }
            if (ptr < 0) {
                System.out.println("error pointer=-1");
            }
            // entry leaf
            decodeTree[ptr << 1] = -1; // mark as leaf
            decodeTree[(ptr << 1) + 1] = (short) values[sym];
        }
    }
    
    /**
     * Read one symbol using a Huffman decode tree.
     */
    public static final int readSymbol(long[] smallCodeBuffer, short[] tree) throws IOException {
        // The caller must keep at least 15 bits buffered, as no code is longer; smallCodeBuffer[0]
        // holds the bits and [1] their count. Here only a message is printed.
        if(smallCodeBuffer[1] < 15) {
            System.out.println("smallCodebuffer is too small");
        }
        short ptr = 0;
        while(true) {
        	if (tree[ptr << 1] == -1) {
        		return tree[(ptr << 1) + 1];
        	}
        	// Each step uses up the lowest buffered bit.
        	ptr = tree[ (ptr << 1) + ( (int)(smallCodeBuffer[0] & 1) ) ];
        	smallCodeBuffer[0] >>>= 1;
        	smallCodeBuffer[1]--;
            
        	if (ptr == 0) {
        		// Reaching index 0 means the bits matched no code in the tree.
        		throw new IOException("5");
        	}
        }
    }
    
    /**
     * Skip the header of data in gzip format
     */
    public static final void skipGzipHeader(InputStream bis) throws IOException {
        // Only gzip with the deflate method (ID1, ID2, CM = 8) is accepted.
        if(bis.read() != 0x1f ||
                bis.read() != 0x8b ||
                bis.read() != 0x08) {
            throw new IOException("0");
        }
        
        // +---+---+---+---+---+---+---+---+---+---+
        // |ID1|ID2|CM |FLG|     MTIME     |XFL|OS |
        // +---+---+---+---+---+---+---+---+---+---+
        
        int flg = bis.read();
        boolean hasExtra   = (flg & 0x04) == 0x04; // FEXTRA
        boolean hasName    = (flg & 0x08) == 0x08; // FNAME
        boolean hasComment = (flg & 0x10) == 0x10; // FCOMMENT
        
        // Discard mtime, xfl, os
        bis.skip(4 + 1 + 1);

        if(hasExtra) {
            int xlen = bis.read();
            // XLEN is a 2-byte little-endian count of the extra field bytes that follow.
            xlen = bis.read() << 8 | xlen;
            bis.skip(xlen);
        }
        
        if(hasName) {
            // A read of -1 at end of stream also ends this loop, so a truncated name does not spin
            // forever.
            while(bis.read() > 0) {
                // skip to the first zero byte
            }
        }
        if(hasComment) {
            while(bis.read() > 0) {
                // skip to the first zero byte
            }
        }
        // FHCRC is a 2-byte header CRC and is skipped unchecked.
        if((flg & 0x02) == 0x02) { // has crc
            bis.skip(2);
        }
    }
    
    /**
     * Update CRC dynamically with given byte array.
     */
    public static final int updateCrc32(int[] crcTable, final int crc32, final byte[] bytes, final int offset, final int len) {
        // An entry of 0 at index 2 means the table has not been built; the caller must pass a
        // 256-entry array and keep it between calls.
        if(crcTable[2] == 0) {
            // Make the crc table
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) == 1) {
                        // Uses the reflected CRC-32 polynomial, one bit per round, lowest bit
                        // first.
                        c = 0xedb88320 ^ (c >>> 1);
                    } else {
                        c >>>= 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        
        // The running value is stored inverted, so the inversion is undone first and reapplied at
        // the end; passing 0 starts a new CRC.
        int c = ~crc32;
        for (int i = 0; i < len; i++) {
            // Mask after the xor because Java bytes are signed.
            c = crcTable[(c ^ (bytes[i + offset])) & 0xff] ^ (c >>> 8);
        }
        return c ^ 0xffffffff;
    }
    
}
