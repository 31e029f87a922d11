/*
 * Parses one packed binary asset of images, frames, groups and tiles, then draws those graphics or
 * text through MIDP Graphics. parseData must run first, because every draw and measure method
 * indexes the tables it fills. Sprite drawing descends drawTile → drawGroup → drawFrame →
 * drawImage; each level adds its offsets and XORs its flip bits into anchorPoint. drawImage uses
 * an Image cached per palette by buildImages, or else decodes pixels into the shared static
 * pixelBuffer. drawText chooses between glyph text built from group 0 and system-font text, and
 * the static textStart, textEnd and charMap are shared by every instance.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class BitmapFont
{
		
	/**
	 * Two bytes per image, width then height, each read unsigned (0-255); half the length is the
	 * image count.
	 */
	byte[] imageSizes;
	
	/**
	 * Frame count of each group, read unsigned.
	 */
	byte[] groupCounts;

	/**
	 * Index of each group's first frame record in glyphMetrics.
	 */
	short[] groupFirstFrame;

	/**
	 * Four bytes per group: signed x and y offsets, then unsigned width and height, read by
	 * computeFrameBounds.
	 */
	byte groupBounds[];

	/**
	 * Four bytes per frame: low byte of an image or group index, signed x offset, signed y offset,
	 * and a flag byte whose top two bits extend the index, whose bit 0x10 marks a nested group and
	 * whose low nibble holds flip bits. Text also reads frame 0's bytes 1 and 2 as glyph spacing
	 * and a vertical shift.
	 */
	byte[] glyphMetrics;

	byte[] tileCounts;		

	short tileFirstIndex[];

	/**
	 * Five bytes per tile: group low byte, duration, signed x offset, signed y offset, then flags
	 * (top two bits extend the group, low nibble holds flips).
	 */
	byte[] tileData;		

	/**
	 * Image index remap tables; while activeMap is 0 or more, drawImage draws
	 * frameCache[activeMap][image] instead of image.
	 */
	int frameCache[][];		
	
	/**
	 * -1 turns remapping off; parseData sets it after allocating frameCache.
	 */
	private int activeMap;

	/**
	 * Sixteen slots of ARGB tables, of which parseData fills the first paletteCount.
	 */
	int[][] palettes;	
	int paletteCount;		
	private int currentPalette;

	/**
	 * Set when any palette entry is not fully opaque; used only for images that drawImage decodes
	 * without a cache.
	 */
	boolean hasAlpha;		

	short pixelFormat;		
	/**
	 * Pixel streams of all images joined end to end; pixelOffsets holds each start as a short read
	 * back with & 0xffff, so starts reach 65535.
	 */
	byte[] pixelData;		
	short[] pixelOffsets;	
		
	/**
	 * Decoded Images indexed [palette][image], filled by buildImages or copyImageRefs.
	 */
	Image[][] imageCache;			
	
	/**
	 * Shared decode target of 3072 ints that decodePixels returns directly, so each decode
	 * overwrites the last one and w*h must fit.
	 */
	static int[] pixelBuffer = new int[ 32 * 32 * 3 ];

	/**
	 * Output of measureText: widest line in pixels without the trailing glyph spacing.
	 */
	static int maxLineWidth;		

	static int textBlockHeight;		

	/**
	 * Extra gap between lines; text layout adds the height of image 0 on top of it.
	 */
	private int lineHeight = 18;		
	/**
	 * When 0 or more, textStart and textEnd limit the range of characters that measureText and
	 * drawGlyphText handle; -1 means 0 and the string length.
	 */
	static int textStart = -1;		
	static int textEnd	= -1;		
	/**
	 * drawText checks these two flags before the language flag.
	 */
	static boolean useCustomRenderer = false;
	static boolean useFontRenderer = false;

	/**
	 * Maps a char code to a frame index in group 0; it must cover every code of 32 or more that
	 * reaches glyph text.
	 */
	static byte[] charMap;		
		
	
	/**
	 * Reads from offset: six skipped bytes, then a little-endian 16-bit count before each table
	 * (image sizes, frame metrics, groups with bounds, tiles, animations). Palettes, pixel format
	 * and pixel blocks follow only when there are images. Any exception, such as one from
	 * truncated data, is swallowed and leaves the tables partly filled.
	 */
	final void parseData( byte[] data, int offset )
	{
		try
		{
			int n, j, k;
			
			System.gc();
			n = offset;
			// skip the 6-byte header
			n++;
			n++;
			n++;
			n++;
			n++;
			n++;
			// Counts are held in a short, so a value above 32767 turns negative and its table is
			// skipped; bytes 0x03 0x00 give 3.
			short imageCount = (short) ((data[n++] & 0xff) + ((data[n++] & 0xff) << 8));
			if (imageCount > 0) {
				imageSizes = new byte[imageCount << 1];
				System.arraycopy(data, n, imageSizes, 0, imageSizes.length);
				n += imageSizes.length;
			}
			short frameCount = (short) ((data[n++] & 0xff) + ((data[n++] & 0xff) << 8));
			if (frameCount > 0) {
				glyphMetrics = new byte[frameCount << 2];
				System.arraycopy(data, n, glyphMetrics, 0, glyphMetrics.length);
				n += glyphMetrics.length;
			}
			short groupCount = (short) ((data[n++] & 0xff) + ((data[n++] & 0xff) << 8));
			if (groupCount > 0) {
				groupCounts = new byte[groupCount];
				groupFirstFrame = new short[groupCount];
				for (j = 0; j < groupCount; j++) {
					groupCounts[j] = data[n++];
					// Each group record is four bytes, and its second byte is skipped.
					n++;
					groupFirstFrame[j] = (short) ((data[n++] & 0xff) + ((data[n++] & 0xff) << 8));
				}
				// Four bounds bytes per group, stored after all the group records.
				int m = groupCount << 2;
				groupBounds = new byte[m];
				for (j = 0; j < m; j++) {
					groupBounds[j] = data[n++];
				}
			}
			short tileCount = (short) ((data[n++] & 0xff) + ((data[n++] & 0xff) << 8));
			if (tileCount > 0) {
				tileData = new byte[tileCount * 5];
				System.arraycopy(data, n, tileData, 0, tileData.length);
				n += tileData.length;
			}
			short animCount = (short) ((data[n++] & 0xff) + ((data[n++] & 0xff) << 8));
			if (animCount > 0) {
				tileCounts = new byte[animCount];
				tileFirstIndex = new short[animCount];
				for (j = 0; j < animCount; j++) {
					tileCounts[j] = data[n++];
					// Animation records use the same four-byte layout as groups: count, skipped
					// byte, 16-bit first tile.
					n++;
					tileFirstIndex[j] = (short) ((data[n++] & 0xff) + ((data[n++] & 0xff) << 8));
				}
			}
			// Without images there are no palettes or pixels, and frameCache stays unallocated.
			if (imageCount <= 0) {
				System.gc();
				return;
			}
			// The value passes through a short, so a mask 0x8888 arrives as -30584, which is the
			// value the ARGB8888 case matches; 17476 is 0x4444. Any other mask leaves the palettes
			// allocated but zero-filled.
			int colorMapMask = (short) ((data[n++] & 0xff) + ((data[n++] & 0xff) << 8));
			paletteCount = data[n++] & 0xff;
			int colorMapSize = data[n++] & 0xff;
			palettes = new int[16][];
			for (j = 0; j < paletteCount; j++) {
				palettes[j] = new int[colorMapSize];
				switch (colorMapMask) {
					case 17476:
						// ARGB4444
						for (k = 0; k < colorMapSize; k++) {
							int color = (data[n++] & 0xff) + ((data[n++] & 0xff) << 8);
							if ((color & 0xf000) != 0xf000) {
								hasAlpha = true;
							}
							// Each 4-bit channel is widened by repeating its nibble: 0xF84C
							// becomes 0xFF8844CC.
							color = (color & 0xf000) << 16 | (color & 0xf000) << 12 | (color & 0xf00) << 12 | (color & 0xf00) << 8 | (color & 0xf0) << 8 | (color & 0xf0) << 4 | (color & 15) << 4 | color & 15;
							palettes[j][k] = color;
						}
						break;

					case -30584:
						// ARGB8888
						for (k = 0; k < colorMapSize; k++) {
							// Little-endian bytes 0x11 0x22 0x33 0xFF give 0xFF332211.
							int colorARGB8888 = (data[n++] & 0xff) + ((data[n++] & 0xff) << 8) + ((data[n++] & 0xff) << 16);
							colorARGB8888 += (data[n++] & 0xff) << 24;
							if ((colorARGB8888 & 0xff000000) != 0xff000000) {
								hasAlpha = true;
							}
							palettes[j][k] = colorARGB8888;
						}
						break;
				}
			}
			pixelFormat = (short) ((data[n++] & 0xff) + ((data[n++] & 0xff) << 8));
			if (imageCount > 0) {
				pixelOffsets = new short[imageCount];
				int totalPixelLength = 0;
				// The first pass walks the length-prefixed blocks with its own cursor to record
				// offsets and the total, so pixelData is allocated once at its exact size before
				// the second pass copies.
				int x = n;
				for (j = 0; j < imageCount; j++) {
					short pixelLength = (short) ((data[x++] & 0xff) + ((data[x++] & 0xff) << 8));
					pixelOffsets[j] = (short) totalPixelLength;
					x += pixelLength;
					totalPixelLength += pixelLength;
				}
				pixelData = new byte[totalPixelLength];
				for (j = 0; j < imageCount; j++) {
					short pixelLength = (short) ((data[n++] & 0xff) + ((data[n++] & 0xff) << 8));
					System.arraycopy(data, n, pixelData, pixelOffsets[j] & 0xffff, pixelLength);
					n += pixelLength;
				}
			}
			// Sixteen empty remap slots; activeMap -1 keeps drawImage from remapping.
			frameCache = new int[16][];
			activeMap = -1;
			System.gc();
		}
		catch (Exception e)
			{

			}
	}
	

	
	/**
	 * Fills imageCache[palette] for images start through end inclusive, where end -1 means the
	 * last image. With src 0 or more it shares the Image references of row src, which must already
	 * be built; otherwise it decodes each image with palette. Images with zero width or height
	 * stay null.
	 */
	final void buildImages( int palette, int start, int end, int src )
	{
		if (imageSizes == null) {
			return;
		}
		if (end == -1) {
			end = (imageSizes.length >> 1) - 1;
		}
		if (imageCache == null) {
			// Rows are sized by paletteCount, so palette and src must be below it.
			imageCache = new Image[paletteCount][];
		}
		if (imageCache[palette] == null) {
			imageCache[palette] = new Image[imageSizes.length >> 1];
		}
		if (src >= 0) {
			for (int i = start; i <= end; i++) {
				imageCache[palette][i] = imageCache[src][i];
			}
		}
		else {
			// Images are decoded with `palette` as the current one. The caller's palette is
			// restored afterwards.
			int tmp = currentPalette;
			currentPalette = palette;
			System.gc();
			for (int i = start; i <= end; i++) {
				int w = imageSizes[i << 1] & 0xff;
				int h = imageSizes[(i << 1) + 1] & 0xff;
				if (w > 0 && h > 0) {
					int[] pixelsData = decodePixels(i, 0);
					if (pixelsData != null) {
						// Alpha is checked per image rather than taken from the font-wide flag, so
						// opaque images are created without alpha.
						boolean hasAlpha = false;
						for (int k = 0, n = w * h; k < n; k++) {
							if ((pixelsData[k] & 0xff000000) != 0xff000000) {
								hasAlpha = true;
								break;
							}
						}

						imageCache[palette][i] = Image.createRGBImage(pixelsData, w, h, hasAlpha);

					}
				}
			}
			System.gc();
			currentPalette = tmp;
		}
		System.gc();
	}
	

	
	/**
	 * refs holds 16-bit little-endian pairs, target image then source image: bytes 05 00 02 00
	 * make image 5 of dstPalette reuse image 2 of srcPalette. Its length must be a multiple of
	 * four.
	 */
	final void copyImageRefs( int dstPalette, int srcPalette, byte[] refs )
	{
		int i = 0;
		while (i < refs.length) {
			int img = (refs[i++] & 0xff) + ((refs[i++] & 0xff) << 8);
			int ref = (refs[i++] & 0xff) + ((refs[i++] & 0xff) << 8);
			imageCache[dstPalette][img] = imageCache[srcPalette][ref];
		}
		System.gc();
	}
	
	
	final int getTileDuration( int anim, int tile )
	{
		// Duration is the second byte of the tile record.
		return tileData[(tileFirstIndex[anim] + tile) * 5 + 1] & 0xff;
	}
	
	
	final int getTileCount( int anim )
	{
		return tileCounts[anim] & 0xff;
	}
	
	
	final int getGroupCount( int group )
	{
		return groupCounts[group] & 0xff;
	}
	
	
	/**
	 * Resolves the tile and its offsets the same way drawTile does, but writes the fixed-point box
	 * into bounds instead of drawing.
	 */
	final void computeTileBounds( int[] bounds, int anim, int tile, int sx, int sy, int anchorPoint, int offsetX, int offsetY )
	{
		int tileIndex = (tileFirstIndex[anim] + tile) * 5;
		// Group index has 10 bits: byte 0x05 with flags 0x40 gives 0x105, that is 261.
		int group = (tileData[tileIndex] & 0xff) | (tileData[tileIndex + 4] & 0xc0) << 2;
		// Bit 0x20 applies the tile's own offsets; the flip bits 0x1 and 0x2 reverse their sign.
		if ((anchorPoint & 0x20) != 0) {
			if ((anchorPoint & 0x1) != 0) {
				offsetX += tileData[tileIndex + 2];
			}
			else {
				offsetX -= tileData[tileIndex + 2];
			}
			if ((anchorPoint & 0x2) != 0) {
				offsetY += tileData[tileIndex + 3];
			}
			else {
				offsetY -= tileData[tileIndex + 3];
			}
		}
		// & binds tighter than ^, so the tile's flip nibble toggles the caller's flips and a
		// double flip cancels.
		computeFrameBounds( bounds, group, sx, sy, anchorPoint ^ tileData[tileIndex + 4] & 0xf, offsetX, offsetY );
	}
	
	
	/**
	 * Writes left, top, right, bottom into bounds in 8.8 fixed point, measured from sx and sy,
	 * which are already fixed point. Under a flip the reference edge becomes dx + w. With dx -4, w
	 * 10 and no offset: px = 4, left = sx - 1024, right = left + 2560.
	 */
	final void computeFrameBounds( int[] bounds, int group, int sx, int sy, int anchorPoint, int offsetX, int offsetY )
	{
		int baseIndex = group << 2;
		int dx = groupBounds[baseIndex + 0]; 
		int dy = groupBounds[baseIndex + 1]; 
		int w  = groupBounds[baseIndex + 2] & 0xff; 
		int h  = groupBounds[baseIndex + 3] & 0xff; 
		int px, py; 
		if ((anchorPoint & 0x1) != 0) {
			px = offsetX + (dx + w);
		}
		else {
			px = offsetX - dx;
		}
		if ((anchorPoint & 0x2) != 0) {
			py = offsetY + (dy + h);
		}
		else {
			py = offsetY - dy;
		}
		// bounds are in 8-bit fixed point
		px = sx - (px << 8);
		py = sy - (py << 8);
		w <<= 8;
		h <<= 8;
		bounds[0] = px;
		bounds[1] = py;
		bounds[2] = px + w;
		bounds[3] = py + h;
	}
	
	
	/**
	 * anchorPoint is not read; the box always starts at sx, sy.
	 */
	final void computeImageBounds( int[] bounds, int image, int sx, int sy, int anchorPoint )
	{
		int baseIndex = image << 1;
		int w = imageSizes[baseIndex] & 0xff;
		int h = imageSizes[baseIndex + 1] & 0xff;
		bounds[0] = sx;
		bounds[1] = sy;
		bounds[2] = sx + (w << 8);
		bounds[3] = sy + (h << 8);
	}
	
	
	final void drawTile( Graphics g, int anim, int tile, int sx, int sy, int anchorPoint, int offsetX, int offsetY )
	{
		int tileIndex = (tileFirstIndex[anim] + tile) * 5;
		int group = (tileData[tileIndex] & 0xff) | (tileData[tileIndex + 4] & 0xc0) << 2;
		if ((anchorPoint & 0x20) != 0) {
			if ((anchorPoint & 0x1) != 0) {
				offsetX += tileData[tileIndex + 2];
			}
			else {
				offsetX -= tileData[tileIndex + 2];
			}
			if ((anchorPoint & 0x2) != 0) {
				offsetY += tileData[tileIndex + 3];
			}
			else {
				offsetY -= tileData[tileIndex + 3];
			}
		}
		// The offsets move the group only through this subtraction; drawGroup and drawFrame pass
		// them along without otherwise reading them.
		drawGroup( g, group, sx - offsetX, sy - offsetY, anchorPoint ^ tileData[tileIndex + 4] & 0xf, offsetX, offsetY );
	}
	
	
	final void drawGroup( Graphics g, int group, int sx, int sy, int anchorPoint, int offsetX, int offsetY )
	{
		// Frames are drawn in order, so later frames paint over earlier ones.
		for (int i = 0, n = groupCounts[group] & 0xff; i < n; i++) {
			drawFrame( g, group, i, sx, sy, anchorPoint, offsetX, offsetY );
		}
	}
	
	
	final void drawFrame( Graphics g, int group, int frame, int sx, int sy, int anchorPoint, int offsetX, int offsetY )
	{
		int baseIndex = (groupFirstFrame[group] + frame) << 2;
		int flag = glyphMetrics[baseIndex + 3] & 0xff;
		// The index is 10 bits as for tiles and names either an image or, under flag 0x10, a
		// nested group.
		int index = (glyphMetrics[baseIndex] & 0xff) | (flag & 0xc0) << 2;

		// Frame offsets change sign under the matching flip, so mirrored frames sit on the other
		// side of the reference point.
		if ((anchorPoint & 0x1) != 0) {
			sx = sx - glyphMetrics[baseIndex + 1];
		}
		else {
			sx = sx + glyphMetrics[baseIndex + 1];
		}
		if ((anchorPoint & 0x2) != 0) {
			sy = sy - glyphMetrics[baseIndex + 2];
			
		}
		else
		{
			sy = sy + glyphMetrics[baseIndex + 2];
			
		}
		if ((flag & 0x10) != 0) {
			drawGroup( g, index, sx, sy, anchorPoint ^ flag & 0xf, offsetX, offsetY );
			return;
		}

		// A flipped image is shifted back by its own size so that it lies on the mirrored side of
		// the point.
		if ((anchorPoint & 0x1) != 0) {
			sx = sx - (imageSizes[index << 1] & 0xff);
		}
		if ((anchorPoint & 0x2) != 0) {
			sy = sy - (imageSizes[(index << 1) + 1] & 0xff);
		}
		drawImage( g, index, sx, sy, anchorPoint ^ flag & 0xf );
	}
		
	
	/**
	 * Draws image at sx, sy with flips from anchorPoint bits 0x1 (horizontal) and 0x2 (vertical).
	 * It uses imageCache for currentPalette when that row exists; otherwise it decodes a fresh
	 * Image on every call without caching it.
	 */
	final void drawImage( Graphics g, int image, int sx, int sy, int anchorPoint )
	{
		
		
		if (activeMap >= 0) {
			image = frameCache[activeMap][image];
		}
	
		int baseIndex = image << 1;
		int w = imageSizes[baseIndex] & 0xff;
		int h = imageSizes[baseIndex + 1] & 0xff;
		if (w <= 0 || h <= 0) {
			return;
		}
		Image img = null;
		if (imageCache != null && (currentPalette < imageCache.length) && imageCache[currentPalette] != null) {
			img = imageCache[currentPalette][image];
		}
		if (img == null) {
			{
				int[] pixelsData = decodePixels( image, anchorPoint );			
				if (pixelsData == null) {
					return;
				}
				img = Image.createRGBImage( pixelsData, w, h, hasAlpha );
			}
		}

		int imgW = img.getWidth();
		int imgH = img.getHeight();
			

		// Both flips give ROT180, horizontal alone MIRROR, vertical alone MIRROR_ROT180; anchor 0
		// means top-left in drawRegion.
		if ((anchorPoint & 0x1) != 0) {
			if ((anchorPoint & 0x2) != 0) {
				g.drawRegion( img, 0, 0, imgW, imgH, Sprite.TRANS_ROT180, sx, sy, 0 );
			}
			else {
				g.drawRegion( img, 0, 0, imgW, imgH, Sprite.TRANS_MIRROR, sx, sy, 0 );
			}
		}
		else if ((anchorPoint & 0x2) != 0) {
			g.drawRegion( img, 0, 0, imgW, imgH, Sprite.TRANS_MIRROR_ROT180, sx, sy, 0 );
		}
		else {
			g.drawRegion( img, 0, 0, imgW, imgH, Sprite.TRANS_NONE, sx, sy, 0 );
		}
	}
	
	
		
	/**
	 * Expands the image's packed indices through palettes[currentPalette] into pixelBuffer row by
	 * row and returns that shared buffer. It returns null without pixel data or palette.
	 * anchorPoint is not read, and an unknown pixelFormat returns the buffer unchanged.
	 */
	public final int[] decodePixels( int image, int anchorPoint )
	{
		if (pixelData == null || pixelOffsets == null) {
			return null;
		}
	
		int index	= image << 1;
		int w		= imageSizes[index ] & 0xFF;
		int h		= imageSizes[index + 1] & 0xFF;
		int[] data = pixelBuffer;
	
		int[] colors;
		if ((colors = palettes[currentPalette]) == null) {
			return null;
		}

		int i, j, n, p, x, dstNdx;

		if (pixelFormat == 0x200) 
		{
			// 1 bit per pixel
			byte[] idata = pixelData;
			i = pixelOffsets[image] & 0xffff;
			dstNdx = 0;
			p = w * h;
			
			// Rows are not padded: bits run on from one row into the next, and whole bytes are
			// expanded until w*h is reached.
			while (dstNdx < p) {
				data[dstNdx++] = colors[idata[i] >> 7 & 1];
				data[dstNdx++] = colors[idata[i] >> 6 & 1];
				data[dstNdx++] = colors[idata[i] >> 5 & 1];
				data[dstNdx++] = colors[idata[i] >> 4 & 1];
				data[dstNdx++] = colors[idata[i] >> 3 & 1];
				data[dstNdx++] = colors[idata[i] >> 2 & 1];
				data[dstNdx++] = colors[idata[i] >> 1 & 1];
				data[dstNdx++] = colors[idata[i] & 1];
				i++;
			}
		}
		else
			if (pixelFormat == 1024) {
				// 2 bits per pixel
				byte[] idata = pixelData;
				i = pixelOffsets[image] & 0xffff;
				dstNdx = 0;
				p = w * h;

				while (dstNdx < p) {
					data[dstNdx++] = colors[idata[i] >> 6 & 3];
					data[dstNdx++] = colors[idata[i] >> 4 & 3];
					data[dstNdx++] = colors[idata[i] >> 2 & 3];
					data[dstNdx++] = colors[idata[i] & 3];
					i++;
				}
			}
			else 
				if (pixelFormat == 0x1600) {
					// 4 bits per pixel
					byte[] idata = pixelData;
					i = pixelOffsets[image] & 0xffff;
					dstNdx = 0;
					p = w * h;

					while (dstNdx < p) {
						data[dstNdx++] = colors[idata[i] >> 4 & 0xF];
						data[dstNdx++] = colors[idata[i] & 0xF];
						i++;
					}
				}
				else 
					if (pixelFormat == 0x5602) {
						// 8 bits per pixel
						byte[] idata = pixelData;
						i = pixelOffsets[image] & 0xffff;
						dstNdx = 0;
						p = w * h;

						while (dstNdx < p) {
							data[dstNdx++] = colors[idata[i++] & 0xFF];
						}
					}
					else 
						if (pixelFormat == 0x27f1) {
							// run length: values above 127 repeat the next color (value - 128) times
							byte[] idata = pixelData;
							i = pixelOffsets[image] & 0xffff;
							dstNdx = 0;
							n = w * h;

							// Bytes 0x83 0x05 give three pixels of color 5, and 0x05 alone gives
							// one. 0x80 gives no pixels but still uses up its color byte.
							label0: while (dstNdx < n) {
								if ((x = idata[i++] & 0xff) > 127) {
									j = colors[idata[i++] & 0xff];
									x -= 128;
									do {
										if (x <= 0) {
											continue label0;
										}
										data[dstNdx++] = j;
									} while (--x > 0);
								}
								else {
									data[dstNdx++] = colors[x];
								}
							}

						}
		
		return data;
	}
	
	
	final void setPalette( int palette )
	{
		// Selects the palette row that decodePixels, drawImage and both text paths read.
		currentPalette = palette;
	}

	
	final int getLineHeight()
	{
		return lineHeight;
	}

	
	final void resetLineHeight()
	{
		lineHeight = 18;
	}
	
	
	/**
	 * Computes maxLineWidth and textBlockHeight with the same advance rules as drawGlyphText, so
	 * the two must change together. Height starts at the height of image 0 and grows by lineHeight
	 * plus that height per newline: two lines of 12-pixel glyphs with lineHeight 18 give 42.
	 */
	final void measureText( String text )
	{
		int lastPos, curPos, endPos;
		char c;

		maxLineWidth = 0;
		textBlockHeight = imageSizes[1] & 0xff;
		lastPos = 0;
		
		curPos = textStart >= 0 ? textStart : 0;
		endPos = textEnd >= 0 ? textEnd : text.length();
		for (; curPos < endPos; curPos++) {
			c = text.charAt( curPos );
			if (c == 32) {
				// A space advances by the width of image 0 plus the spacing in glyphMetrics[1].
				lastPos += (imageSizes[0] & 0xff) + glyphMetrics[1];
			}
			else
				if (c == '\n') {
					if (lastPos > maxLineWidth) {
						maxLineWidth = lastPos;
					}
					lastPos = 0;
					textBlockHeight += lineHeight + (imageSizes[1] & 0xff);
				}
				else {
					int imageIndex;
					if (c < 32) {
						// 1: palette switch followed by the palette index, 2: raw glyph index
						if (c == 1) {
							curPos++;
							continue;
						}
						if (c != 2) {
							continue;
						}
						curPos++;
						c = text.charAt( curPos );
					}
					else {
						c = (char) mapChar( c );
					}
					// Frames outside group 0, and frames whose image index lies past imageSizes,
					// fall back to frame 0.
					c = c >= getGroupCount( 0 ) ? 0 : c;
					if (( imageIndex = (glyphMetrics[c << 2] & 0xff) << 1 ) >= imageSizes.length) {
						c = 0;
						imageIndex = 0;
					}
					// Advance is image width minus frame x offset plus spacing: width 8, offset 1,
					// spacing 2 give 9.
					lastPos += (imageSizes[imageIndex] & 0xff) - glyphMetrics[(c << 2) + 1] + glyphMetrics[1];
				}
		}

		if (lastPos > maxLineWidth) {
			maxLineWidth = lastPos;
		}
		if (maxLineWidth > 0) {
			// Removes the spacing added after the last glyph.
			maxLineWidth -= glyphMetrics[1];
		}
	}
		

	
	final void drawGlyphText( Graphics g, String text, int x, int y, int anchorPoint )
	{
		int lastPos, y2;
		char c;

		y2 = y - glyphMetrics[2];
		
		// 8, 1 and 32 are Graphics.RIGHT, HCENTER and BOTTOM; only these need the measured size.
		if ((anchorPoint & (8 | 32 | 1)) != 0) {
			measureText( text );
			if ((anchorPoint & 8) != 0) {
				x -= maxLineWidth;
			}
			else
				if ((anchorPoint & 1) != 0) {
					x -= maxLineWidth >> 1;
				}

			if ((anchorPoint & 32) != 0) {
				y2 -= textBlockHeight;
			}
		}
		lastPos = x;
		int curPos = y2;
		int tmpPaletteIndex = currentPalette;
		
		int startIndex = textStart >= 0 ? textStart : 0;
		int endIndex = textEnd >= 0 ? textEnd : text.length();
		
		for (int i = startIndex; i < endIndex; i++) {
			int imageIndex;
			c = text.charAt( i );
			if (c == 32) {
				lastPos += (imageSizes[0] & 0xff) + glyphMetrics[1];
			}
			else
				if (c == '\n') {
					lastPos = x;
					curPos += lineHeight + (imageSizes[1] & 0xff);
				}
				else {
					if (c < 32) {
						if (c == 1) {
							i++;
							// Code 1 switches the palette to the next char's code for the rest of
							// the call; it is restored at the end.
							currentPalette = text.charAt( i );
							continue;
						}
						if (c != 2) {
							continue;
						}
						i++;
						c = text.charAt( i );
					}
					else {
						c = (char) mapChar( c );
					}
					c = c >= getGroupCount( 0 ) ? 0 : c;
					if (( imageIndex = (glyphMetrics[c << 2] & 0xff) << 1 ) >= imageSizes.length) {
						c = 0;
						imageIndex = 0;
					}
					// Draws frame c of group 0 unflipped at the pen position; curPos holds y here.
					drawFrame( g, 0, c, lastPos, curPos, 0, 0, 0 );
					lastPos += (imageSizes[imageIndex] & 0xff) - glyphMetrics[(c << 2) + 1] + glyphMetrics[1];
				}
		}

		
		currentPalette = tmpPaletteIndex;
	}
		
	/**
	 * Parses hexadecimal and keeps the low 16 bits as a char: "0041" gives "A". Non-hex input
	 * throws NumberFormatException.
	 */
	public final String hexToChar( String num )	
	{
		long chrCode = Long.parseLong( num.trim(), 16 );
		return String.valueOf( (char) chrCode );
	}
	
	/**
	 * Replaces backslash-u plus four hex digits with that char, and any other backslash pair with
	 * its second char, so a doubled backslash yields one.
	 */
	public final String unescapeUnicode( String input )	
	{
		String output = "";
		int len = input.length();
		int i = 0;
		while (i < len) {
			if (input.charAt( i ) != '\\') {
				output = output + input.charAt( i );
				i++;
				continue;
			}
			i++;
			if (input.charAt( i ) == 'u') {
				output = output + hexToChar( input.substring( i + 1, i + 5 ) );
				i += 5;
			}
			else {
				output += input.charAt( i );
				i++;
			}
		}
		return output;
	}

	
	/**
	 * Maps a style code, the current palette index, to an RGB color for system-font text; unknown
	 * codes give white.
	 */
	private int colorForStyle( int flag )
	{
		int color;
		switch (flag) {
			case 10:
			case 0:
				color = 0xFFFFFF;
				break;

			case 2:
				color = 0xA0A0A0;
				break;

			case 3:
			case 6:
			case 8:
				color = 0xD9D9D9;
				break;

			case 4:
			case 5:
			case 7:
				color = 0x737373;
				break;

			case 12:
				color = 0xFF7331;
				break;

			case 1:
				color = 0x6BBDE7;
				break;

			case 9:
				color = 0xFF0000;
				break;

			default:
				color = 0xFFFFFF;
				break;
		}
		return color;
	}
	
	/**
	 * Draws with the small monospace system font. Code 1 plus an argument switches the style
	 * color, and code 2 plus an argument inserts frame arg of group 0. The first pass counts these
	 * codes and chars 33-255 and collects the remaining text; if none occur, the whole text is
	 * drawn with one call.
	 */
	final void drawFontText( Graphics g, String text, int x, int y, int anchorPoint )
	{
		if( text.indexOf( "\\u" ) != -1 )
		{
			text = unescapeUnicode( text );
		}
		int tmpPaletteIndex = currentPalette;
		g.setColor( colorForStyle( currentPalette ) );

		Font font = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		g.setFont( font );

		if( ( anchorPoint &  Graphics.BOTTOM ) != 0 )
		{
			y = y - font.getHeight();
		}
		else
		if( ( anchorPoint &  Graphics.VCENTER ) != 0 )
		{
			y = y - font.getHeight()/2;
		}

		try {
			String temp = "";
			int count = 0;		
			int count_style=0;
			int count_img=0;		
			for( int k = 0 ; k < text.length() ; k++ )
			{
				if( text.charAt(k) == 1 )
				{
					if( k == 0 )
					{
						//The color is set for the style set in 0th index.
						currentPalette = text.charAt(k + 1);
						g.setColor( colorForStyle(currentPalette) );	
					}
					else
					{						
						count_style++;						
					}
					k++;
				}			
				else if( text.charAt(k) == 2 )
				{
					count_img++;
					k++;
				}
				else
				{
					if(text.charAt(k) > 32 && text.charAt(k) <= 255 )
					{
						count++;
					} 
					temp = temp + text.charAt(k);					
				}
				
			}		
			if( count == 0 && count_style == 0 && count_img == 0 ) 
			{
				if((anchorPoint & Graphics.RIGHT)!=0)
				{			
					g.drawString(temp , x, y, Graphics.TOP | Graphics.RIGHT );			
				}
				else if( ( anchorPoint & Graphics.HCENTER ) != 0 )
				{
					g.drawString( temp , x, y , Graphics.TOP | Graphics.HCENTER);
				}
				else
				{
					g.drawString( temp ,x,y, Graphics.TOP | Graphics.LEFT );
				}
			}
			else		
			{
				if( ( anchorPoint & Graphics.HCENTER ) != 0 )
				{
					// Inline glyphs are estimated at 13 pixels each, the same step used when
					// drawing them.
					x = x - (font.stringWidth( temp )+13*count_img)/2;
				}
				else
				if( ( anchorPoint & Graphics.RIGHT ) != 0 
				)
				{
					{
						x = x - (font.stringWidth(temp)+13*count_img);
					}
				}
				
				String temp_newstr = "";
				for( int kl = 0 ; kl < text.length() ; kl++ )
				{
					if( text.charAt(kl) < 32)
					{
						if( text.charAt(kl) == 1 )
						{
							kl++;
							// temp_newstr is reset to the literal "" after each flush, and this
							// reference test compares against that same literal; appended text is
							// a new object, so the test tells a filled run from an empty one.
							if(temp_newstr !="")
							{
								g.setColor( colorForStyle(currentPalette) );	
								g.drawString(temp_newstr , x, y,Graphics.TOP|Graphics  .LEFT);
								x = x + font.stringWidth( temp_newstr );
								temp_newstr ="";
							}
							currentPalette = text.charAt(kl);
						}
						else if( text.charAt(kl) == 2 )
						{
							kl++;
							if(temp_newstr !="")
							{
								g.setColor( colorForStyle( currentPalette ) );	
								g.drawString(temp_newstr , x, y ,Graphics.TOP|Graphics  .LEFT );
								x = x + font.stringWidth( temp_newstr );
								temp_newstr ="";
							}

							int tmp_index = text.charAt( kl );
							tmp_index = tmp_index >= getGroupCount( 0 ) ? 0 : tmp_index;								
							drawFrame( g, 0, tmp_index, x,  y ,0, 0, 0);
							x +=  13;
						}
					}
					else
					{
						// Chars 33-255 are drawn one at a time 2 pixels higher and advance by
						// charWidth; spaces and chars above 255 gather into a run that is flushed
						// before the next switch, glyph or single char.
						if(text.charAt(kl) > 32 && text.charAt(kl) <= 255)
						{
							if(temp_newstr !="")
							{
								g.setColor( colorForStyle( currentPalette ) );	
								g.drawString(temp_newstr , x, y ,Graphics.TOP|Graphics  .LEFT );
								x = x + font.stringWidth( temp_newstr );
								temp_newstr ="";
							}
							g.setColor( colorForStyle( currentPalette ) );	
							g.drawString( ""+ text.charAt(kl),x,y -2, Graphics.TOP|Graphics  .LEFT);
							x = x + font.charWidth( text.charAt(kl) );								
						}
						else
						{
							temp_newstr = temp_newstr + text.charAt(kl);
						}
					}
				}
				g.setColor( colorForStyle( currentPalette ) );	
				g.drawString(temp_newstr , x, y ,Graphics.TOP|Graphics  .LEFT ); 
			}			
		}
		catch(Exception ex)
		{
			System.out.println("Exception");
			ex.printStackTrace();
		}
		// Style switches made by code 1 last only for this call.
		currentPalette = tmpPaletteIndex;
	}
	
	/**
	 * Explicit renderer flags win; otherwise GameCanvas.isEnglish selects glyph text and any other
	 * language gets the system font.
	 */
	final void drawText( Graphics g, String text, int x, int y, int anchorPoint )
	{

			if (useCustomRenderer )
			{
				drawGlyphText( g, text, x, y, anchorPoint );		
			}
			else if (useFontRenderer)
			{
				drawFontText( g, text, x, y, anchorPoint );		
			}
			else if( GameCanvas.isEnglish )
			{
				drawGlyphText( g, text, x, y, anchorPoint );		
			}
			else
			{
				drawFontText( g, text, x, y, anchorPoint );		
			}
	}

	private static final int mapChar( int chr )
	{
		return charMap[chr] & 0xff;
	}
	
	/**
	 * Splits on the two-char sequence backslash plus 'n', not a real newline, and also decodes
	 * backslash-u escapes and doubled backslashes. Each line goes through drawText at y +
	 * lineHeight * lineNumber, with its vertical anchor bits removed so that every line draws
	 * top-aligned.
	 */
	final void drawMultiLineText( Graphics g, String text, int x, int y, int anchorPoint )
	{
		String str_tmp="";
		int n_count = 0;
		int char_index = 0;
		int colorflag_notmultiline = anchorPoint & (~(Graphics.VCENTER | Graphics.BOTTOM | Graphics.TOP | Graphics.BASELINE));
		int count = 1;
		int len = text.length();

		char tmp_chr;
		// Lines = 1 + escape count; three lines with lineHeight 18 and BOTTOM move y up by 54, and
		// VCENTER moves it up by 27.
		if( (anchorPoint & Graphics.BOTTOM)!=0 || (anchorPoint & Graphics.VCENTER)!=0 )
		{
			char_index=0;
			for( int j = 0 ; j < len ; j++ )
			{
				if(text.charAt(j) == 92 && text.charAt(j + 1) == 110 )
				{
					count++;
				}
			}
			if((anchorPoint & Graphics.VCENTER)!=0)
			{
				y = y  - (count * lineHeight/2);
			}
			else if((anchorPoint & Graphics.BOTTOM)!=0)
			{
				y = y - (count * lineHeight);
			}			
		}
		try
		{
			while( char_index < len  )
			{
				tmp_chr = text.charAt(char_index);
				if( (tmp_chr == 92))
				{
					 char_index ++;
					if(text.charAt(char_index) == 117 )
					{
						str_tmp = str_tmp + hexToChar( text.substring( char_index + 1, char_index + 5 ) );
						char_index += 5;
						continue;
					}
					else if(text.charAt(char_index) == 92 )
					{
						str_tmp =str_tmp + "\\";
					}
					else if(text.charAt(char_index) == 110 )
					{
						drawText( g, str_tmp, x, y + (lineHeight * n_count), colorflag_notmultiline );
						str_tmp = "";
						n_count++;
						char_index++;
						continue;
					}
					else
					{
						str_tmp = str_tmp+(text.charAt(char_index));
					}
				}
				else
				{
					str_tmp = str_tmp+(text.charAt(char_index));
				}
				char_index ++;								
			}
		}
		catch(Exception ex)
		{	
			System.out.println("Exception");
			ex.printStackTrace();
		}		
		// Flushes the last line, using the same literal reference test as drawFontText.
		if( str_tmp != "" )
		{
			drawText( g, str_tmp, x, y + (lineHeight * n_count), colorflag_notmultiline );
		}
		
	}

	
	/**
	 * Negative modes return data itself, 0 returns null, and 4 returns a gray copy that keeps
	 * alpha: 0xFF306090 averages 48, 96 and 144 to 96 and gives 0xFF606060. Other positive modes
	 * return a zero-filled array.
	 */
	static final int[] applyColorMode( int colorMode, int[] data )
	{
		if (colorMode < 0) {
			return data;
		}	
		if (colorMode == 0) {
			return null;
		}
		int[] outData = new int[data.length];
		switch (colorMode) {			
			case 4:
				for (int i = 0; i < data.length; i++) {
					int a = (data[i] & 0xff000000);
					int r = (data[i] & 0xff0000) >> 16;
					int g = (data[i] & 0xff00) >> 8;
					int b = (data[i] & 0xff);
					int gray = (r + g + b) / 3;
					gray = gray & 0xff;
					outData[i] = a | (gray << 16) | (gray << 8) | (gray);
				}
				break;

		}
		return outData;
	}



}
