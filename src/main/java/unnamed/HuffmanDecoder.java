package unnamed;

/**
 * Builds length-limited Huffman codes from symbol frequencies.
 * 
 */
public final class HuffmanDecoder {

	private HuffmanDecoder(byte[] codeLengths) {
		this.codeLengths = codeLengths;
		codes = new IntPair[codeLengths.length];
		int[] bl_count = countLengths();
		initCodes(bl_count);
		computeMinLength();
		
	}

	private HuffmanDecoder() {}

	private int[] heap;

	private int maxLeaf;
	private byte maxLength = 0;
	private int minLength;

	private int[] depth;
	private int heapSize;
	private int heapTop;
	/*
	 * Code length of each symbol.
	 */
	byte[] codeLengths;
	IntPair[] codes;
	private int[] weight;
	private int[] parent;


	static HuffmanDecoder build(int[] frequencies, int maxLength) {
		int size = (frequencies.length << 1) + 1;
		int nextCode = frequencies.length;
		HuffmanDecoder decoder = new HuffmanDecoder();
		decoder.codeLengths = new byte[size];
		decoder.heap = new int[size];
		decoder.heapTop = size;
		decoder.depth = new int[size];
		decoder.weight = new int[size];
		decoder.parent = new int[size];
		System.arraycopy(frequencies, 0, decoder.weight, 0, frequencies.length);
		int i = 0;
		while (i < frequencies.length) {
			if (frequencies[i] != 0) {
				decoder.heap[++decoder.heapSize] = decoder.maxLeaf = i;
				decoder.depth[i] = 0;
			} else {
				decoder.codeLengths[i] = 0;
			}
			++i;
		}
		int t;
		// at least two symbols are needed to build a tree
		while (decoder.heapSize < 2) {
			if (decoder.maxLeaf < 2) {
				t = ++decoder.maxLeaf;
			} else {
				t = 0;
			}
			decoder.heap[++decoder.heapSize] = t;
			decoder.weight[t] = 1;
			decoder.depth[t] = 0;		
		}
		for (i = decoder.heapSize / 2; i > 0; --i) {
			siftDown(decoder, i);
		}
		do {
			int t1 = decoder.heap[1];
			decoder.heap[1] = decoder.heap[decoder.heapSize--];
			siftDown(decoder, 1);
			t = decoder.heap[1];
			decoder.heap[--decoder.heapTop] = t1;
			decoder.heap[--decoder.heapTop] = t;
			decoder.weight[nextCode] = decoder.weight[t1] + decoder.weight[t];
			decoder.depth[nextCode] = Math.max(decoder.depth[t1], decoder.depth[t]) + 1;
			decoder.parent[t1] = decoder.parent[t] = nextCode;
			decoder.heap[1] = nextCode++;
			siftDown(decoder, 1);
		} while (decoder.heapSize >= 2);
		decoder.heap[--decoder.heapTop] = decoder.heap[1];
		int[] t2 = new int[maxLength + 1];
		int treeOverflow = 0;
		int idx = decoder.heapTop + 1;
		
		while(idx < size) {
		  final int node = decoder.heap[idx];
		  byte len = (byte) (decoder.codeLengths[decoder.parent[node]] + 1);		  		  
		  if (len > maxLength) {				
		   len = (byte) maxLength;
		   ++treeOverflow;			
		   }		  
		  decoder.codeLengths[node] = len;
		  if (node <= decoder.maxLeaf) {				
		   ++t2[len];
		   if (len > decoder.maxLength) {
		    decoder.maxLength = len;		    
		    }			
		   }
		  idx++;
		}
		if (treeOverflow > 0) {
			do {
				int bl = decoder.maxLength - 1;
				while (t2[bl] == 0) {
					bl--;
				}
				--t2[bl];
				t2[bl + 1] += 2;
				--t2[decoder.maxLength];
				treeOverflow -= 2;		
			} while (treeOverflow > 0);
			for (int bit = maxLength; bit != 0; bit--) {
				for (int n = t2[bit]; n != 0; ) {
					int ii = decoder.heap[--idx];
					if (ii > decoder.maxLeaf) {
						continue;
					}
					if (decoder.codeLengths[ii] != bit) {
						decoder.codeLengths[ii] = (byte)bit;
					}
					n--;								
				}				
			}
		}
		byte[] lengths = new byte[frequencies.length];
		System.arraycopy(decoder.codeLengths, 0, lengths, 0, lengths.length);
		return new HuffmanDecoder(lengths);			
	}

	private static boolean lessThan(HuffmanDecoder table, int a, int b) {
		if (table.weight[a] < table.weight[b] ||
				((table.weight[a] == table.weight[b]) && (table.depth[a] <= table.depth[b])))
			return true;
		return false;
	}
	private static void siftDown(HuffmanDecoder table, int i) {
		int v = table.heap[i];
		int j = i << 1;  // j is left child
	    while (j <= table.heapSize) {
	      if (j < table.heapSize) {
	        if (lessThan(table, table.heap[j + 1], table.heap[j])) {
	          j++;
	        }
	      }
	      int v2 = table.heap[j];
	      if (lessThan(table, v, v2)) {
	        break;
	      }
	      table.heap[i] = v2; // move child up        
	      i = j;
	      j <<= 1; // move down	      
	    }
	    table.heap[i] = v;
	}

	
	private void initCodes(int[] bl_count) {
		int[] count = new int[maxLength + 1];
		System.arraycopy(bl_count,1,count,1,count.length-1);
		int code = 0;
		int[] next_code = new int[maxLength + 1];
		for (byte n = 1; n <= maxLength; n++) {
			code = (code + count[n-1]) << 1;
			next_code[n] = code;
		}
		for (int i = 0; i < codes.length; i++) {
			byte len = codeLengths[i];
			if (len != 0) {
				codes[i] = new IntPair(HuffmanTable.reverseBits(next_code[len]++, len), len);
			}
		}	
	}

	private int[] countLengths() {
		int[] counts	= new int[32];
		for(int i = 0; i < codeLengths.length; i++) {
			byte len = codeLengths[i];
			counts[len]++;
			if (len > maxLength)
				maxLength = len;
		}
		return counts;
	}

	private void computeMinLength() {
		minLength = maxLength;
		for (int i = 0; i < codeLengths.length; i++) {
			if (codeLengths[i] != 0 &&
					codeLengths[i] < minLength  ) {
				minLength = codeLengths[i];
			}			
		}

	}

}
