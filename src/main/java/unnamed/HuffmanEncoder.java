package unnamed;

/**
 * Builds length-limited Huffman codes from symbol frequencies.
 * 
 */
public final class HuffmanEncoder {

	private HuffmanEncoder(byte[] codeLengths) {
		this.codeLengths = codeLengths;
		codes = new IntPair[codeLengths.length];
		initCodes(countLengths());
		computeMinLength();
		
	}

	private HuffmanEncoder() {}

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


	static HuffmanEncoder build(int[] frequencies, int maxLength) {
		int size = (frequencies.length << 1) + 1;
		int nextNode = frequencies.length;
		HuffmanEncoder encoder = new HuffmanEncoder();
		encoder.codeLengths = new byte[size];
		encoder.heap = new int[size];
		encoder.heapTop = size;
		encoder.depth = new int[size];
		encoder.weight = new int[size];
		encoder.parent = new int[size];
		System.arraycopy(frequencies, 0, encoder.weight, 0, frequencies.length);
		int i = 0;
		while (i < frequencies.length) {
			if (frequencies[i] != 0) {
				encoder.heap[++encoder.heapSize] = encoder.maxLeaf = i;
				encoder.depth[i] = 0;
			} else {
				encoder.codeLengths[i] = 0;
			}
			++i;
		}
		int t;
		// at least two symbols are needed to build a tree
		while (encoder.heapSize < 2) {
			if (encoder.maxLeaf < 2) {
				t = ++encoder.maxLeaf;
			} else {
				t = 0;
			}
			encoder.heap[++encoder.heapSize] = t;
			encoder.weight[t] = 1;
			encoder.depth[t] = 0;		
		}
		for (i = encoder.heapSize / 2; i > 0; --i) {
			siftDown(encoder, i);
		}
		do {
			int t1 = encoder.heap[1];
			encoder.heap[1] = encoder.heap[encoder.heapSize--];
			siftDown(encoder, 1);
			t = encoder.heap[1];
			encoder.heap[--encoder.heapTop] = t1;
			encoder.heap[--encoder.heapTop] = t;
			encoder.weight[nextNode] = encoder.weight[t1] + encoder.weight[t];
			encoder.depth[nextNode] = Math.max(encoder.depth[t1], encoder.depth[t]) + 1;
			encoder.parent[t1] = encoder.parent[t] = nextNode;
			encoder.heap[1] = nextNode++;
			siftDown(encoder, 1);
		} while (encoder.heapSize >= 2);
		encoder.heap[--encoder.heapTop] = encoder.heap[1];
		int[] lengthCounts = new int[maxLength + 1];
		int treeOverflow = 0;
		int idx = encoder.heapTop + 1;
		
		while(idx < size) {
		  final int node = encoder.heap[idx];
		  byte len = (byte) (encoder.codeLengths[encoder.parent[node]] + 1);		  		  
		  if (len > maxLength) {				
		   len = (byte) maxLength;
		   ++treeOverflow;			
		   }		  
		  encoder.codeLengths[node] = len;
		  if (node <= encoder.maxLeaf) {				
		   ++lengthCounts[len];
		   if (len > encoder.maxLength) {
		    encoder.maxLength = len;		    
		    }			
		   }
		  idx++;
		}
		if (treeOverflow > 0) {
			do {
				int bl = encoder.maxLength - 1;
				while (lengthCounts[bl] == 0) {
					bl--;
				}
				--lengthCounts[bl];
				lengthCounts[bl + 1] += 2;
				--lengthCounts[encoder.maxLength];
				treeOverflow -= 2;		
			} while (treeOverflow > 0);
			for (int bit = maxLength; bit != 0; bit--) {
				for (int n = lengthCounts[bit]; n != 0; ) {
					int ii = encoder.heap[--idx];
					if (ii > encoder.maxLeaf) {
						continue;
					}
					if (encoder.codeLengths[ii] != bit) {
						encoder.codeLengths[ii] = (byte)bit;
					}
					n--;								
				}				
			}
		}
		byte[] lengths = new byte[frequencies.length];
		System.arraycopy(encoder.codeLengths, 0, lengths, 0, lengths.length);
		return new HuffmanEncoder(lengths);			
	}

	private static boolean lessThan(HuffmanEncoder table, int a, int b) {
		if (table.weight[a] < table.weight[b] ||
				((table.weight[a] == table.weight[b]) && (table.depth[a] <= table.depth[b])))
			return true;
		return false;
	}
	private static void siftDown(HuffmanEncoder table, int i) {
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
