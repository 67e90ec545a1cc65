import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
	public ImageLoader()
	{
	}

	public void load( String fileName, boolean transparent, boolean mirrored )
	{
		byte[] packedData = null;

// 1) load from jar
		try
		{
			// A missing resource returns early and leaves images and data null.
			InputStream inputStream = getClass().getResourceAsStream( "/" + fileName + ".vmz" );
			if( inputStream == null )
				return;

			DataInputStream dataStream = new DataInputStream( inputStream );

			// The packed size is a 16-bit little-endian prefix, so one file holds at most 65535
			// packed bytes.
			int packedSize = dataStream.read() + ( dataStream.read() << 8 );
			packedData = new byte[ packedSize ];

			Game.readFully( dataStream, packedData, 0 );
			dataStream.close();
		}
		catch( IOException e )
		{
		}

// 2) inflate
		int offset, length, numColors, width, height, alphaLen;
		// If reading fails with an IOException, packedData stays null and inflate throws a
		// NullPointerException.
		byte[] inflatedData = inflate( packedData );

// 3) decode frames / sprite data
		offset = 0;

		// Layout: colour count, frame count, palette of 3 bytes per colour, then for each frame
		// width, height and width*height pixel indices.
		numColors = inflatedData[ offset++ ] & 0xff;
		numFrames = inflatedData[ offset++ ] & 0xff;		

		// palette (3 bytes per color) starts at offset 2 and is copied into every image
		offset += numColors * 3;

		images = new Image[ numFrames ];
		if( mirrored )
			mirrorImages = new Image[ numFrames ];

		for( int i = 0; i < numFrames; ++i )
		{
			width = inflatedData[ offset++ ] & 0xff;
			height = inflatedData[ offset++ ] & 0xff;

			// Transparent sheets get a tRNS chunk of zero opaque entries, so palette index 0 alone
			// is transparent; otherwise no tRNS chunk is written.
			alphaLen = transparent ? 0 : -1;

			// Both images read the same pixels from offset; the mirrored one reverses each row.
			images[ i ] = makePng( width, height, numColors, inflatedData, inflatedData, alphaLen, 0, offset, 2 );
			if( mirrored )
				mirrorImages[ i ] = makePng( width, height, numColors, inflatedData, inflatedData, alphaLen, 1, offset, 2 );

			// Sizes are single bytes, so a frame is at most 255x255.
			offset += width * height;
		}

// 4) decode animation data
		length = ( inflatedData[ offset++ ] & 0xff ) + ( ( inflatedData[ offset++ ] & 0xff ) << 8 );
		data = new byte[ length ];
		System.arraycopy( inflatedData, offset, data, 0, length );

		// The inflated buffer can be freed here; data keeps only the copied animation bytes.
		System.gc();
	}

	private static byte[] inflate( byte[] packedData )
	{
		byte[] inflatedData;
		int frameType, blockType, unpackedSize, savedPtr, outPtr;

		// block types
		final int INFLATE_NONE = 0;
		final int INFLATE_DYNAMIC_HUFFMAN = 2;

		// The bit reader is static, so only one inflate can run at a time.
		bitOffset = bitBuf = 0;
		inPtr = 0;	

// unpacked size is stored in the last two bytes of the packed data
		savedPtr = inPtr;
		// The output size sits in the last two packed bytes, little-endian, and is read before
		// decoding starts at offset 0.
		inPtr = packedData.length - 2;	
		unpackedSize = readBits( packedData, 16 );

		inflatedData = new byte[ unpackedSize ];

		// Only inPtr is restored; readBits has left bitOffset at 0 after reading 16 bits, so the
		// block reading starts on a byte boundary.
		inPtr = savedPtr;

		outPtr = 0;

		do
		{
// Structure of a block header:

// bits      meaning
// bit 0     frame type (0: not last, 1: last)
// bit 1..2  type of block (0: uncompressed, 1: fixed Huffman, 2: dynamic Huffman)
			frameType = readBits( packedData, 1 );
			blockType = readBits( packedData, 2 );

// -- INFLATE_NONE --
			if( blockType == INFLATE_NONE )
			{
// this block is copied directly to output buffer
				int len;

				// Stored blocks begin on a byte boundary; clearing bitOffset drops the rest of the
				// current byte.
				bitOffset = 0;	// align to byte border

				// len and one's complemented copy
				len = readBits( packedData, 16 );
				// The one's-complement copy of len is read past and never checked.
				readBits( packedData, 16 );

				System.arraycopy( packedData, inPtr, inflatedData, outPtr, len );

				inPtr += len;
				outPtr += len;
			}
			else
			{
				int[] numberLengthTree, distanceTree;
				byte[] distLengths;
				int distMax, i;

// -- INFLATE_DYNAMIC_HUFFMAN --
				if( blockType == INFLATE_DYNAMIC_HUFFMAN )
				{
					int numLen, numDist, numBlen;
					byte[] bitLengths;

					// HLIT, HDIST and HCLEN carry biases of 257, 1 and 4, as in DEFLATE.
					numLen = readBits( packedData, 5 ) + 257;
					numDist = readBits( packedData, 5 ) + 1;
					numBlen = readBits( packedData, 4 ) + 4;

					bitLengths = new byte[ 19 ];	
					// Code-length code lengths come in the fixed codeLengthOrder permutation;
					// entries not sent stay 0.
					for( i = 0; i < numBlen; ++i )
						bitLengths[ codeLengthOrder[ i ] ] = (byte) readBits( packedData, 3 );

					int[] blTree = buildHuffman( bitLengths, 18 );
					numberLengthTree = buildHuffman( readCodeLengths( packedData, blTree, numLen ), numLen - 1 );
					distLengths = readCodeLengths( packedData, blTree, numDist );
					distMax = numDist - 1;
				}
// -- INFLATE_FIXED_HUFFMAN (any other block type is read the same way) --
				else
				{
					byte[] tables;

					// static tree for number lengths
					tables = new byte[ 288 ];
					// Fixed literal/length code lengths: 0-143 use 8 bits, 144-255 use 9, 256-279
					// use 7 and 280-287 use 8.
					for( i = 0; i < 144; ++i )
						tables[ i ] = 8;

					for( i = 144; i < 256; ++i )
						tables[ i ] = 9;

					for( i = 256; i < 280; ++i )
						tables[ i ] = 7;

					for( i = 280; i < 288; ++i )
						tables[ i ] = 8;

					numberLengthTree = buildHuffman( tables, 287 );

					// static tree for distances 
					tables = new byte[ 32 ];
					for( i = 0; i < tables.length; ++i )
						tables[ i ] = 5;

					distLengths = tables;
					distMax = 31;
				}

				distanceTree = buildHuffman( distLengths, distMax );

// -- decompression of huffman compressed block -- 
				for( int value; ( value = getValue( packedData, numberLengthTree ) ) != 256; )
				{
					if( value > 256 )	// 257 - 287
					{
						int length, distance, extraBits, src;

						// determine match length
						value -= 257;
						length = lengthBase[ value ];
						if( ( extraBits = extraLengthBits[ value ] ) > 0 )
							length += readBits( packedData, extraBits );

						// determine match distance
						value = getValue( packedData, distanceTree );
						distance = distBase[ value ];
						if( ( extraBits = distExtraBits[ value ] ) > 0 )
							distance += readBits( packedData, extraBits );

						// src points back distance bytes in the output already written; a bad
						// distance gives a negative index.
						src = outPtr - distance;	

						// write decoded data to output buffer, the copied run doubles each step
						while( distance < length )
						{
							System.arraycopy( inflatedData, src, inflatedData, outPtr, distance );
							outPtr += distance;
							length -= distance;
							distance <<= 1;
						}

						System.arraycopy( inflatedData, src, inflatedData, outPtr, length );
						outPtr += length;
					}
					else	// byte literal, write to output buffer
						inflatedData[ outPtr++ ] = (byte) value;
				}
			}

		}while( frameType == 0 );

		return inflatedData;
	}

// read bits, least significant first
	private static int readBits( byte[] packedData, int numBits )
	{
		// Bits come least-significant first across byte boundaries; bitBuf holds the byte being
		// read, and a new byte is loaded only when bitOffset is 0.
		int mask = ( 1 << numBits ) - 1, result;

		if( bitOffset == 0 )
			result = bitBuf = packedData[ inPtr++ ] & 0xff;
		else
			result = bitBuf >> bitOffset;

		// Each further whole byte is shifted in above what is already collected, e.g. 16 bits at
		// offset 3 reads 5 bits, then 8, then 8.
		for( int i = 8 - bitOffset; i < numBits; i += 8 )
		{
			bitBuf = packedData[ inPtr++ ] & 0xff;
			result |= bitBuf << i;		
		}

		bitOffset = ( bitOffset + numBits ) & 0x7;

		return result & mask;
	}

// decode one value with the given Huffman tree
	private static int getValue( byte[] packedData, int[] tree )
	{
		// Inner nodes pack the left child in the high 16 bits and the right in the low 16; leaves
		// have the sign bit set and hold the symbol in the low 16 bits.
		int node = tree[ 0 ];
		while( node >= 0 )
		{
			if( bitOffset == 0 )
				bitBuf = packedData[ inPtr++ ] & 0xff;

			// left and right child
			if( ( bitBuf & ( 1 << bitOffset ) ) == 0 )
				node = tree[ node >> 16 ];
			else
				node = tree[ node & 0xffff ];

			bitOffset = ( bitOffset + 1 ) & 0x7;
		}

		return node & 0xffff;
	}

	// read Huffman code length
	private static byte[] readCodeLengths( byte[] packedData, int[] tree, int count )
	{
		byte[] lengths;
		int i, repeat, n, lastValue = 0, lenValue = 0;

		lengths = new byte[ count ];

		for( i = 0; i < count; )
		{
			// Symbols 0-15 are literal lengths; 16 repeats the last length 3-6 times, 17 writes
			// 3-10 zeros and 18 writes 11-138 zeros.
			if( ( n = getValue( packedData, tree ) ) < 16 )
			{
				lastValue = n;
				lengths[ i++ ] = (byte) n;
			}
			else
			{
				switch( n )
				{
				case 16:
					lenValue = lastValue;
					repeat = 3 + readBits( packedData, 2 );
					break;

				case 17:
					lenValue = 0;
					repeat = 3 + readBits( packedData, 3 );
					break;

				default:
					lenValue = 0;
					repeat = 11 + readBits( packedData, 7 );
				}

				// Repeat runs are not checked against count, so a run that overshoots throws
				// ArrayIndexOutOfBoundsException.
				while( repeat-- > 0 )
					lengths[ i++ ] = (byte) lenValue;

				lastValue = lenValue;
			}
		}

		return lengths;
	}

	// build Huffman tree
	private static int[] buildHuffman( byte[] lengths, int maxVal )
	{
		int[] tree;

		int count[] = new int[ 17 ];
		for( int i = 0; i < lengths.length; ++i )
			count[ lengths[ i ] ]++;
		// Zero-length symbols take no code, so their count is cleared before the first codes are
		// computed.
		count[ 0 ] = 0;

		int nextCode[] = new int[ 17 ], code = 0;
		for( int i = 1; i <= 16; ++i )
			nextCode[ i ] = ( code = ( code + count[ i - 1 ] ) << 1 );

		// Node 0 is the root; child index 0 means "not yet made", which works because the root is
		// never a child.
		tree = new int[ ( maxVal << 1 ) + 16 ];	// maximum nodes

		int len, parent, subNode, nextNode = 1;
		// Only symbols 0..maxVal get codes, so lengths must have at least maxVal+1 entries.
		for( int i = 0; i <= maxVal; ++i )
			if( ( len = lengths[ i ] ) != 0 )
			{
				parent = 0;
				code = nextCode[ len ]++;

				// Codes are walked from the most significant bit down, the order in which getValue
				// reads them from the stream.
				for( int t = len - 1; t >= 0; --t )
				{
					if( ( code & ( 1 << t ) ) == 0 )	// left child
					{
						subNode = tree[ parent ] >> 16; 
						if( subNode == 0 )
						{
							subNode = nextNode++;
							tree[ parent ] |= ( subNode << 16 );
						}
					}
					else	// right child
					{
						subNode = tree[ parent ] & 0xffff;
						if( subNode == 0 )
						{
							subNode = nextNode++;
							tree[ parent ] |= subNode;
						}
					}
					parent = subNode;
				}

				tree[ parent ] = 0x80000000 | i;
			}

		return tree;
	}

	private static Image makePng( int imageWidth, int imageHeight, int numColors, byte[] buf, byte[] paletteBuf, int alphaLen, int mirror, int pixelOffset, int paletteOffset )
	{
		int i, dataSize, dataStart;

		// The size covers the palette, one filter byte per row, the pixels and 80 bytes for fixed
		// chunk overhead; tRNS adds 13 bytes plus alphaLen.
		bufferSize = numColors * 3 + ( imageWidth + 1 ) * imageHeight + 80;
		if( alphaLen > -1 )
			bufferSize += 13 + alphaLen;

		buffer = new byte[ bufferSize ];

// signature and IHDR
		for( i = 0; i < PNG_Signature.length; ++i )
			buffer[ i ] = PNG_Signature[ i ];

		// Only the low byte of the big-endian width and height is written, which holds because
		// sizes come from single bytes.
		buffer[ 19 ] = (byte) imageWidth;
		buffer[ 23 ] = (byte) imageHeight;

		// Offset 29 is just past the 8-byte signature and 21 bytes of IHDR length, type and data,
		// where the IHDR CRC goes.
		imageOffset = 29;
// crc of chunk type and IHDR data
		writeInt( crc32( buffer, 8 + 4, 4 + 13 ) );

// PLTE
// chunk size
		writeInt( numColors * 3 );
// chunk type
		chunkStart = imageOffset;
		writeInt( 0x504c5445L );
		for( i = 0; i < numColors * 3; ++i )
			buffer[ imageOffset++ ] = paletteBuf[ i + paletteOffset ];
		writeInt( crc32( buffer, chunkStart, imageOffset - chunkStart ) );	

// tRNS: alphaLen opaque entries, then one fully transparent entry
		if( alphaLen > -1 )
		{
// chunk size
			writeInt( alphaLen + 1 );
			chunkStart = imageOffset;
			writeInt( 0x74524e53L );
			for( i = 0; i < alphaLen; ++i )
				buffer[ imageOffset++ ] = -1;
			buffer[ imageOffset++ ] = 0;

			writeInt( crc32( buffer, chunkStart, imageOffset - chunkStart ) );
		}

// IDAT
// zlib stream with one stored block: 2 header bytes, 5 block header bytes, data, 4 bytes Adler-32
		dataSize = ( imageWidth + 1 ) * imageHeight;
		// The IDAT length is the stored data plus 11: a 2-byte zlib header, 5 block-header bytes
		// and a 4-byte Adler-32.
		writeInt( dataSize + 8 + 3 );

// compressed data chunk
		chunkStart = imageOffset;
		writeInt( 0x49444154L );

		buffer[ imageOffset++ ] = (byte) 0x78;	// zlib header
		buffer[ imageOffset++ ] = (byte) 0xda;

		// One stored block holds at most 65535 bytes, so (width+1)*height must stay within that.
		buffer[ imageOffset++ ] = (byte) 0x01;	// last block, stored

// stored length and its one's complement
		buffer[ imageOffset++ ] = (byte) ( dataSize & 0xff );
		buffer[ imageOffset++ ] = (byte) ( ( dataSize >>> 8 ) & 0xff );

		// Each complement byte is taken two bytes back, which is its matching length byte.
		buffer[ imageOffset ] = (byte) ~buffer[ imageOffset - 2 ];
		++imageOffset;
		buffer[ imageOffset ] = (byte) ~buffer[ imageOffset - 2 ];
		++imageOffset;

		dataStart = imageOffset;
		switch( mirror )
		{
		case 0:
			i = 0;
			for( int y = 0; y < imageHeight; ++y )
			{
				// Filter type 0 means none, so each row is copied as raw palette indices.
				buffer[ imageOffset++ ] = 0;	// filter
				for( int x = 0; x < imageWidth; ++x )
				{					
					buffer[ imageOffset++ ] = buf[ pixelOffset + i++ ];
				}
			}
			break;

		case 1:
			// each row mirrored horizontally
			for( int y = 0; y < imageHeight; ++y )
			{
				i = y * imageWidth;					
				buffer[ imageOffset++ ] = 0;	// filter
				for( int x = 0; x < imageWidth; ++x )
				{
					buffer[ imageOffset++ ] = buf[ pixelOffset + i + ( imageWidth - x - 1 ) ];
				}
			}
			break;
		}

// Adler-32
		int s1, s2;
		s1 = 1;
		s2 = 0;

		// The modulo runs on every byte, which keeps s1 and s2 well inside int range.
		for( i = 0; i < dataSize; ++i )
		{
			s1 += buffer[ dataStart + i ] & 0xff;
			s2 += s1; 
			s1 %= 65521;
			s2 %= 65521;
		}

		writeInt( ( s2 << 16 ) | s1 );

		writeInt( crc32( buffer, chunkStart, imageOffset - chunkStart ) );

// IEND
		for( i = 0; i < PNG_Footer.length; ++i )
			buffer[ imageOffset++ ] = PNG_Footer[ i ];

		Image image = Image.createImage( buffer, 0, imageOffset );

		// The static buffer is cleared after createImage so the PNG bytes can be collected.
		buffer = null;

		return image;
	}

	private static void writeInt( long n )
	{
		buffer[ imageOffset++ ] = (byte) ( ( n >>> 24 ) & ( 0xffL ) );
		buffer[ imageOffset++ ] = (byte) ( ( n >>> 16 ) & ( 0xffL ) );
		buffer[ imageOffset++ ] = (byte) ( ( n >>>  8 ) & ( 0xffL ) );
		buffer[ imageOffset++ ] = (byte) ( ( n       )	& ( 0xffL ) );
	}

	private static long crc32( byte[] buf, int offset, int len )
	{
		// CRC-32 with the reflected polynomial, starting at all ones and inverted at the end.
		int crc = 0xffffffff;
		while( --len >= 0 )
			crc = crcTable[ ( crc ^ buf[ offset++ ] ) & 0xff ]  ^ ( crc >>> 8 );

		return ~crc & 0xffffffffL;
	}
	
	public byte[] data;
	public int numFrames;

	public Image[] images;
	public Image[] mirrorImages;

	private static int inPtr, bitBuf, bitOffset;

	public static int imageOffset, chunkStart, bufferSize;

	/**
	 * The entries after index 28 fall outside the DEFLATE length range.
	 */
	private final static int[] extraLengthBits =
	{
		0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
		3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99
	};

	private final static int[] lengthBase =
	{
		3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
		35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0
	};

	private final static int[] distExtraBits =
	{
		0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
		7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13
	};

	private final static int[] distBase =
	{
		1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
		257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577
	};

	private final static int[] codeLengthOrder =
	{
		16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15
	};

// PNG
	public static byte[] PNG_Signature = { -119, (byte) 0x50, (byte) 0x4e, (byte) 0x47, 13, 10, 26, 10,
									  0,  0, 0, 13, (byte) 0x49, (byte) 0x48, (byte) 0x44, (byte) 0x52,
									  0,	// width
									  0,
									  0,
									  0,
									  0,	// height
									  0,
									  0,
									  0,
									  8,	// bit depth
									  3,	// color type (indexed)
									  0,	// compression
									  0,	// filter
									  0 };	// interlace

	public static byte[] PNG_Footer = { 0, 0, 0, 0, (byte) 0x49, (byte) 0x45, (byte) 0x4e, (byte) 0x44, (byte)0xae, (byte) 0x42, (byte) 0x60, (byte) 0x82 };

	public static byte[] buffer;

// CRC
	public static int[] crcTable = new int[ 256 ];
	static
	{
		int c;
		for( int n = 0; n < 256; ++n )
		{
			c = n;
			for( int k = 8; --k >= 0; )
			{
				if( ( c & 1 ) != 0 )
					c = 0xedb88320 ^ ( c >>> 1 );
				else
					c = c >>> 1;
			}
			crcTable[ n ] = c;
		}
	}
}
