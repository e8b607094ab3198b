package com.cloud.chm;

public class LzxDecoder extends DecompressorBase {

	private LzxDecoder(int _bits) {
		super(_bits);
	}
	
	public static LzxDecoder create(int windowBits) {
		return new LzxDecoder(windowBits);
	}

	public int decompress(byte[] in, byte[] out, int cmp_size, int out_size) {
		int ret = 2;
		try {
			ret = decodeBlock(in, out, cmp_size, out_size);
		} catch (DecompressException e) {
		} catch (Throwable e) {
			ret = 4;
		}
		return ret;
	}
	
	private int decodeBlock(byte[] inb, byte[] outb, int cmp_size, int out_size)
	throws DecompressException {
		int X;
		int r0, r1, r2;
		byte[] window;
		int  windowPos, windowSize;
		int match_length, match_offset, length_footer, extra, position;
		int this_run;
	
		int main_element;
		BitReader bitbuf = new BitReader(0, 0, inb);

		int i, j, rundest, runsrc;

		window = ChmParser.window;  windowPos = ChmParser.windowPos;
		windowSize = ChmParser.windowSize;
		r0 = ChmParser.r0; r1 = ChmParser.r1; r2 = ChmParser.r2;

		if (ChmParser.initialized == 0) {
		  i = readBits(bitbuf, 1);
		  if (i != 0) {
		    i = readBits(bitbuf, 16);
		    j = readBits(bitbuf, 16);
		  } else {
		    i = j = 0;
		  }
		  ChmParser.intelSize = (i << 16) | j;
		  ChmParser.initialized = 1;
		}

		int bytes_todo = out_size;
		while (bytes_todo > 0) {
		  /* initialise new block, if needed */
		  if (ChmParser.blockRemaining == 0) {
		    if (ChmParser.blockType == 3) {
		      /* realign if previous block was an odd-sized uncompressed block */
		      if ((ChmParser.blockLen & 1) != 0) {
		    	  bitbuf.pos++;
		      }
		      alignBits(bitbuf);
		    }

		    /* read block type and length */
		    ChmParser.blockType = (short) readBits(bitbuf, 3);
		    j = readBits(bitbuf, 16);
		    ChmParser.blockRemaining = ChmParser.blockLen = (j << 8) | readBits(bitbuf, 8);
		    switch (ChmParser.blockType) {
		    case 2: /* aligned */
		      /* read lengths of and build aligned huffman decoding tree */
		      for (i = 0; i < 8; i++) {
		    	  lengthTable(3)[i] = (byte) readBits(bitbuf, 3);
		      }
		      rebuildTable(3);
		      /* no "break;" -- we fall through to read the remaining block descriptor */

		    case 1: /* verbatim */
		      /* read lengths of and build main huffman decoding tree */
		      buildTree(bitbuf, 1, 0, 256);
		      buildTree(bitbuf, 1, 256, ChmParser.mainTreeLen);
		      rebuildTable(1);
		      if (lengthTable(1)[0xE8] != 0) {
		    	  ChmParser.intelFlag = 1;
		      }
		      /* read lengths and build lengths huffman decoding tree */
		      buildTree(bitbuf, 2, 0, 249);
		      rebuildTable(2);
		      break;

		    case 3: /* uncompressed */
		      /* because we can't assume otherwise */
		      ChmParser.intelFlag = 1;

		      i = readRawBits(bitbuf, 16);
		      if (bitbuf.bitCount > 16) {
		    	  r0 = i | ((inb[bitbuf.pos] & 0xff) | (inb[bitbuf.pos + 1] & 0xff) << 8) << 16;
		    	  r1 = readIntLe(inb, bitbuf.pos + 2);
		    	  r2 = readIntLe(inb, bitbuf.pos + 6);
		    	  bitbuf.pos += 10;
		      } else {
		    	  r0 = readIntLe(inb, bitbuf.pos);
		    	  r1 = readIntLe(inb, bitbuf.pos + 4);
		    	  r2 = readIntLe(inb, bitbuf.pos + 8);
		    	  bitbuf.pos += 12;
		      }
		      break;

		    default:
		      return 2;
		    }
		  }

		  /* buffer exhaustion check */
		  if (bitbuf.pos > bitbuf.data.length) {
		    /* it's possible to have a shorter than 2-byte header, */
		    /* as long as the padding bytes are gettable */
		    if(bitbuf.pos > bitbuf.data.length + 2 ||
		        bitbuf.bitCount < 16) {
		    	return 2;
		    }
		  }
	 
		  this_run = ChmParser.blockRemaining;
		  while (this_run > 0 && bytes_todo > 0) {
			X = (this_run > bytes_todo)?bytes_todo:this_run;
		    bytes_todo -= X;
		    ChmParser.blockRemaining -= X;
		    this_run -= X;

		    /* apply 2^x-1 mask */
		    windowPos &= windowSize - 1;
		    if ((windowPos + X) > windowSize) {
		    	return 1;
		    }

		    switch (ChmParser.blockType) {
		    case 2: /* aligned */
		    case 1: /* verbatim */
		      	while (X>0) {
			        main_element = readSymbol(bitbuf, 1);
			        if (main_element < 256) {
			          /* literal */
			          window[windowPos++] = (byte) mapLiteral(main_element);
			          X--;
			        } else {
			          /* match */
			          main_element -= 256;
			
			          /* get match length */
			          match_length = main_element & 7;
			          if (match_length == 7) {
			            length_footer = readSymbol(bitbuf, 2);
			            match_length += length_footer;
			          }
			          match_length += 2;
			
			          /* get match offset */
			          switch (match_offset = (main_element >> 3)) {
			          case 0: match_offset = r0; break;
			          case 1: match_offset = r1; r1 = r0; r0 = match_offset; break;
			          case 2: match_offset = r2; r2 = r0; r0 = match_offset; break;
			          default:
			            if (ChmParser.blockType == 1) {
			              /* verbatim block: slot 3 always means offset 1 */
			              if (match_offset != 3) {
			                match_offset = readBits(bitbuf, extra_bits[match_offset]) + (position_base[match_offset] - 2);
			              } else {
			                match_offset = 1;
			              }
			            } else {
			              extra = extra_bits[match_offset];
			              position = position_base[match_offset] - 2;
			              if (extra > 3) {
			                /* verbatim and aligned bits */
			                extra -= 3;
			                match_offset = (readBits(bitbuf, extra) << 3) + position + readSymbol(bitbuf, 3);
			              } else if (extra == 3) {
			                match_offset = readSymbol(bitbuf, 3) + position;
			              } else if (extra > 0) {
			                match_offset = readBits(bitbuf, extra) + position;
			              } else {
			                match_offset = 1;
			              }
			            }
			            r2 = r1; r1 = r0; r0 = match_offset;
			          }
			
			          /* a match may not go over the window edge */
			          if ((windowPos + match_length) > windowSize) {
			            return 2;
			          }
			
			          X -= match_length;
			          runsrc = windowPos - match_offset;
			          rundest = windowPos;
			          windowPos += match_length;
			          /* source before the window start wraps around to its end */
			          while (runsrc < 0 && match_length-- > 0) {
			        	  window[rundest++] = window[runsrc + windowSize];
			        	  runsrc++;
			          }
			          while (match_length-- > 0) {
			        	  window[rundest++] = window[runsrc++];
			          }
			        }
		      	}
		      	break;
	
		    case 3: /* uncompressed */
		      /* as long as we can take a byte from the input without a re-fill... */
		      if ((bitbuf.pos + X) > bitbuf.data.length) {
			    return 2;
		      }
		      copyBlock(window, inb, X, windowPos, bitbuf.pos);
		      bitbuf.pos += X;
		      windowPos += X;
		      break;
		
		    default:
		    	return 2;
		    }
		  }
		}

		if (bytes_todo != 0) {
			return 2;
		}

		/* copy the decoded frame out of the window */
		if (windowPos == 0) {
			i = windowSize;
		} else {
			i = windowPos;
		}
		j = i - out_size;
		copyBlock(outb, window, out_size, 0, j);

		ChmParser.windowPos = windowPos;
		ChmParser.r0 = r0;
		ChmParser.r1 = r1;
		ChmParser.r2 = r2;

		/* is the intel e8 pre-processing used? */
		if (ChmParser.frameCount++ < 32768 && ChmParser.intelSize != 0) {
		    /* call the e8 translation processor */
		    if (out_size > 6 && ChmParser.intelFlag != 0) {
		      int dataend;
		      dataend = out_size - 10;
		      int curpos = ChmParser.intelPos;
		      int filesize = ChmParser.intelSize;
			  ChmParser.intelPos = curpos + out_size;
		      int abs_off, rel_off;
		      for (i = 0; i < dataend;) {
		    	  i++;
		    	  if (outb[i - 1] != (byte) 0xe8) {
		    		  curpos++;
		    		  continue;
		    	  }
	    		  abs_off = readIntLe(outb, i);
	    		  if ((abs_off >= -curpos) && (abs_off < filesize)) {
		    		  rel_off = (abs_off >= 0) ? abs_off - curpos : abs_off + filesize;
		    		  /* 32-bit little endian */
		    		  outb[i] = (byte) (rel_off & 0xff);
		    		  outb[i + 1] = (byte) ((rel_off >> 8) & 0xff);
		    		  outb[i + 2] = (byte) ((rel_off >> 16) & 0xff);
		    		  outb[i + 3] = (byte) ((rel_off >> 24) & 0xff);
	    		  }
		    	  i += 4;
		    	  curpos += 5;
		      }
		    } else
		    	ChmParser.intelPos += out_size;
		}

		return 0;
	}

}
