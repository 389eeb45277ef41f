/*
 * Plays a stream through a native player and draws its decoded frames, with optional shape
 * overlays, into an Android View. play stores the handle returned by nativePlay, and stop, pause
 * and jump act on it only while it is non-zero. Native code fills an int pixel buffer obtained
 * through allocImageBuf; onNewVideoFrame records each frame's time, turns any attached object
 * bytes into an ObjectsTracker and requests a redraw. paint copies the buffer into a bitmap,
 * scales it proportionally to fit, lets the tracker draw shapes on it and centres it horizontally.
 * The buffer allocation and the bitmap copy both hold the instance lock.
 */
package com.alvotro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

public class MediaPlayer {
	public enum ScaleMode {
		FillStretch,
		FillProportional,
		OriginalSize
	}

	/**
	 * 0 means no player; stop resets it to 0, and pause, jump and stop do nothing while it is 0.
	 */
	private long playerId;
	private String resultMsg;
	private int resultCode;
	/**
	 * Frame size from the last allocImageBuf call; drawObject also uses it as the video coordinate
	 * space when scaling overlay shapes.
	 */
	private int width;
	private int height;
	/**
	 * Time of the latest frame, stored as int and widened to long by the getters.
	 */
	private int timeSecond;
	private int timeUSecond;
	/**
	 * Row-major frame of width*height ints, one per pixel, read by paint.
	 */
	private int[] imgBuf;
	private View contentView;

	/**
	 * Replaced only when a frame carries object data, so frames without data keep drawing the
	 * previous overlay.
	 */
	private ObjectsTracker objsTracker;
	
    static {
        System.loadLibrary("VNMediaClient-jni");
    }

	public MediaPlayer(View view) {
		playerId = 0;
		resultMsg = "";
		resultCode = 0;
		imgBuf = null;
		contentView = view;
		width = 0;
		height = 0;
		objsTracker = null;
	}
	
	public void play(String url) {
		// The returned handle is kept as-is; a 0 result leaves the other controls inert.
		playerId = nativePlay(url);
	}

	public void stop() {
		if(playerId != 0) {
			nativeStop(playerId);
			// Clearing the handle makes a second stop a no-op instead of a second native call.
			playerId = 0;
		}
	}

	public void pause() {
		if(playerId != 0) {
			nativePause(playerId);
		}
	}

	public void jump(int position) {
		if(playerId != 0) {
			nativeJump(playerId, position);
		}
	}

	public long getTimeSecond() {
		return timeSecond;
	}

	public long getTimeUSecond() {
		return timeUSecond;
	}

	// Called from native code to allocate the frame buffer. Synchronized with paint, which must
	// not see the new size with the old buffer.
	private synchronized int[] allocImageBuf(int w, int h) {
		width = w;
		height = h;
		// A 640x480 frame gives a 307200-element buffer.
		imgBuf = new int[w*h];  
		return imgBuf;
	}

	private void onNewVideoFrame(int[] video,
			int videoWidth,
			int videoHeight,
			byte[] objectsData,
			int timeSecond,
			int timeUSecond) {

		// A null or empty array keeps the existing tracker.
		if(objectsData != null && objectsData.length != 0) {
			objsTracker = new ObjectsTracker(objectsData);
		}
		
		// postInvalidate may be called off the UI thread, so this only schedules paint and does
		// not draw.
		contentView.postInvalidate();
		this.timeSecond = timeSecond;
		this.timeUSecond = timeUSecond;
	}

	private Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		// Separate factors per axis: 640x480 scaled to 320x240 gives 0.5 and 0.5.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(
				bm, 0, 0, width, height, matrix, false);
	}

	private Bitmap resizeImage(Bitmap original, int destinationHeight, int destinationWidth) {
		return resizeImage(original, destinationHeight, destinationWidth, ScaleMode.FillStretch);
	}//resizeImage

	private Bitmap resizeImage(Bitmap original, int destinationHeight, int destinationWidth,
			ScaleMode mode) {
		final float originalHeight = original.getHeight();
		final float originalWidth = original.getWidth();

		float scale;
		// OriginalSize and unknown modes keep these values, giving a scale of 1 in
		// getResizedBitmap.
		int finalHeight = (int) originalHeight;
		int finalWidth = (int) originalWidth;
		switch (mode) {
		default:
		case OriginalSize:
			break;
		case FillStretch:
			finalHeight = destinationHeight;
			finalWidth = destinationWidth;
			break;
		case FillProportional:
			// The smaller factor keeps the aspect ratio; a 640x480 frame in a 1080x1700 area gives
			// min(1.6875, 3.54) = 1.6875, so 1080x810.
			scale = Math.min((float) destinationWidth / original.getWidth(), (float) destinationHeight/ original.getHeight());
			finalHeight = Math.round(scale * original.getHeight());
			finalWidth = Math.round(scale * original.getWidth());
			break;
		}

		return getResizedBitmap(original, finalHeight, finalWidth);
	}//resizeImage

	public void paint(Canvas canvas, int taskbarHeight, int taskbarWidth, int Shift) {
		// Before the first allocImageBuf there is no frame, so nothing is drawn.
		if(null == imgBuf)
			return;

		//得到BMP原始大小，以便按比例缩放图片数据
		Bitmap bmp;
		synchronized(this) {
			// Copies the pixels with a row stride of width under the same lock as allocImageBuf,
			// so size and buffer match; RGB_565 drops the alpha channel.
			bmp = Bitmap.createBitmap(imgBuf, 0, width, width, height, Bitmap.Config.RGB_565);
		}
		// The frame is fitted into the full canvas width and the canvas height minus
		// taskbarHeight.
		bmp = resizeImage(bmp, canvas.getHeight() - taskbarHeight, 
				canvas.getWidth(), ScaleMode.FillProportional);

		if(objsTracker != null) {
			// The overlay is drawn on the scaled bitmap, so drawObject maps video coordinates to
			// the bitmap size, not the screen size. At scale 1 the resize hands back the immutable
			// frame itself, which a Canvas cannot draw on.
			if(!bmp.isMutable()) bmp = bmp.copy(bmp.getConfig(), true);
			objsTracker.parseAndDraw(new Canvas(bmp));
		}

		// Centred across taskbarWidth rather than the canvas width, with its top at y = 0.
		canvas.drawBitmap(bmp, (taskbarWidth - bmp.getWidth())/2, 0, null);
	}

	private native long nativePlay(String url);
	private native void nativeStop(long nativeHandle);
	private native void nativePause(long nativeHandle);
	private native void nativeResume(long nativeHandle, int position);
	private native void nativeJump(long nativeHandle, int position);

	private void onStateChanged(int millis, int retcode, String error) {
		
	}


	/**
	 * Decodes an MSB-first bit stream of 8-bit tags and their values and draws the shapes it
	 * describes. Each object opens with OBJ_START_CODE and a 16-bit id; its tags update fields,
	 * and the object is drawn when the next one opens or at the sequence end tag. Fields not reset
	 * by a tag carry over to the next object.
	 */
	class ObjectsTracker {
        /**
         * Value widths that follow each tag: draw type, line width and arrowhead 8 bits;
         * coordinates and size 16 bits; color 32 bits; text an 8-bit length plus bytes; polygon
         * data an 8-bit count plus 16-bit x/y pairs.
         */
        private static final byte OBJ_START_CODE = 1;
        private static final byte OBJ_DRAW_TYPE_START_CODE = 2;
        private static final byte OBJ_X_COORD_START_CODE = 3;
        private static final byte OBJ_Y_COORD_START_CODE = 4;
        private static final byte OBJ_HEIGHT_START_CODE = 5;
        private static final byte OBJ_WIDTH_START_CODE = 6;
        private static final byte OBJ_COLOR_START_CODE = 7;
        private static final byte OBJ_LINEWIDTH_START_CODE = 8;
        private static final byte OBJ_TEXT_START_CODE = 9;
        private static final byte OBJ_SEQUENCE_START_CODE = 10;
        private static final byte OBJ_POLYDATA_START_CODE = 11;
        private static final byte OBJ_ARROWHEADSIZE_START_CODE = 12;
        private static final byte OBJ_SEQUENCE_END_START_CODE = 127;
        
        /**
         * drawObject only draws BOX, OVAL, MLINE and POLYGON; any other value draws nothing.
         */
        private static final byte OBJ_DRAW_TYPE_BOX = 1;
        private static final byte OBJ_DRAW_TYPE_MLINE = 2;
        private static final byte OBJ_DRAW_TYPE_TEXT = 3;
        private static final byte OBJ_DRAW_TYPE_TIMESTAMP = 4;
        private static final byte OBJ_DRAW_TYPE_POLYGON = 5;
        private static final byte OBJ_DRAW_TYPE_TRIPWIRE_ARROW = 6;
        private static final byte OBJ_DRAW_TYPE_ARROW = 7;
        private static final byte OBJ_DRAW_TYPE_OVAL = 8;       
        
        private static final int METADATA_TAGID = 65535;
        
        /**
         * bufa holds the current 32-bit word and bufb the next; position is the bit index into
         * bufa, offset the next byte to load and length the byte count.
         */
        private int bufa;
        private	int bufb;
        private	int position = 0;
        private	int offset;
        private	int length;
        /**
         * -1 means no object is open, so a start or end tag has nothing to draw yet.
         */
        private int objID = -1;
        private int objDrawType = 0;
        private float objXcoord = 0;
        private float objYcoord = 0;
        private float objWidth = 0;
        private float objHeight = 0;
        private int objColor = Color.WHITE;
        /**
         * -1 means no end color was given; drawObject sets it back to -1 after a line or polygon.
         */
        private int objEndColor = -1;
        private int objLineWidth = 2;
        private int arrowHead = 8;
        private String text = null;
        
        private int nPoints;
        private float[] xPoints;
        private float[] yPoints;
        /**
         * Copies of the last two-point data set; later sets of other sizes leave them unchanged.
         */
        private float[] xTripPoints;
        private float[] yTripPoints;
        
        private byte[] bitstream;
        
        public ObjectsTracker(byte[] mediaEvent) {
        	bitstream = mediaEvent;
        	xTripPoints = new float[2];
        	yTripPoints = new float[2];
        }
        
        private void skipBits(int i)
        {
        	// Assumes i is at most 32, so at most one word boundary is crossed: position 28 plus 8
        	// gives 36, loads a word and leaves position 4.
        	position += i;
            if (position >= 32)
            {
                bufa = bufb;
                try {
	                // Bytes are loaded big-endian; past the end of the array bufb keeps stale
	                // bits, which the bound check in showBits prevents from being returned.
	                bufb = ((bitstream[offset + 0] & 0xff) << 24);
	                bufb |= ((bitstream[offset + 1] & 0xff) << 16);
	                bufb |= ((bitstream[offset + 2] & 0xff) << 8);
	                bufb |= (bitstream[offset + 3] & 0xff);
                } catch (ArrayIndexOutOfBoundsException e) {
                	
                }
                offset += 4;
                position -= 32;                      
            }
        }

        private int showBits(int i)
        {
            int val1, val2, val;

            // offset runs 8 bytes ahead of what has been consumed, because two words are
            // preloaded. A read past the last byte gives -1; for 8-bit reads, -1 cannot be real
            // data, so tag reads can test for it.
            if ((offset - 8) * 8 + position + i > length * 8) {
            	Log.e("MediaPlayer", "Broken objects data!!!");
            	return -1;
            }
            
            // Masks off the position bits already consumed from the top of bufa.
            val1 = bufa & (0xFFFFFFFF >>> position);
            val2 = position + i - 32;
            if (val2 > 0)
            {
                // The read spans both words: at position 28 with i = 8, val2 is 4, so the low 4
                // bits of bufa are joined with the top 4 bits of bufb.
                val1 = val1 << val2;
                val = bufb >>> (32 - val2);
                val |= val1;
            }
            else
            {
                // Within one word: at position 4 with i = 8, shifting right by 20 leaves bits 4 to
                // 11.
                val = val1 >>> (32 - position - i);
            }  
            return val;
        }

        private int getBits(int i)
        {
            // Peeks at the value, then advances past it.
            int n = showBits(i);
            skipBits(i);
            return n;
        }
        
        private String getText()
        {
            // The length prefix limits text to 255 bytes, which are decoded with the platform
            // default charset.
            int txtLen = Math.max(getBits(8), 0); // -1: broken data
            byte[] txtBuf = new byte[txtLen];
            for (int i = 0; i < txtLen; i++)
            {
            	txtBuf[i] = (byte)getBits(8);

            }

            return new String(txtBuf);
        }

        private void fillPolygonData()
        {
            // At most 255 points, each coordinate an unsigned 16-bit value in video pixels.
            nPoints = Math.max(getBits(8), 0); // -1: broken data
            xPoints = new float[nPoints];
            yPoints = new float[nPoints];
            for (int i = 0; i < nPoints; i++)
            {
                xPoints[i] = getBits(16);
                yPoints[i] = getBits(16);
            }

            if (nPoints == 2) { // line to draw
	            for (int i = 0; i < nPoints; i++)
	            {
	                xTripPoints[i] = xPoints[i];
	                yTripPoints[i] = yPoints[i];
	            }
            }
        }
        
        public void parseAndDraw(Canvas canvas) {
        	// Resets only the read state, the end color and the open object, so the same tracker
        	// can be parsed again on every paint; shape fields keep their values from the previous
        	// pass.
        	objEndColor = -1;
            objID = -1;
            position = 0;
            offset = 0;             
            
            length = bitstream.length;
            try {
	            // Preloads two words; with fewer than 8 bytes the catch leaves the rest unfilled
	            // and the length check stops reads there.
	            bufa = ((bitstream[offset + 0] & 0xff) << 24);
	            bufa |= ((bitstream[offset + 1] & 0xff) << 16);
	            bufa |= ((bitstream[offset + 2] & 0xff) << 8);
	            bufa |= (bitstream[offset + 3] & 0xff);
	            
	            bufb = ((bitstream[offset + 4] & 0xff) << 24);
	            bufb |= ((bitstream[offset + 5] & 0xff) << 16);
	            bufb |= ((bitstream[offset + 6] & 0xff) << 8);
	            bufb |= (bitstream[offset + 7] & 0xff);
            } catch (ArrayIndexOutOfBoundsException e) {
            	
            }
            // offset now leads the consumed bits by 8 bytes, matching the offset - 8 in showBits.
            offset += 8;
            int tagId;
            // the first color of an object is its color, a second one its end color
            boolean objColorSet = false;            
            // Ends on the sequence end tag or when a tag read returns -1.
            do {
                tagId = getBits(8);                
                if (tagId == -1) { // broken data, stop parsing
                	break;
                }
                if (OBJ_SEQUENCE_END_START_CODE == tagId) { // end of current sequence of data
                	if (objID != -1) {
                		// The end tag flushes the open object.
                		drawObject(canvas);
                	}
                } else {
                    switch (tagId) {
                        case OBJ_START_CODE: {
                            if (objID != -1) {
                            	// The previous object is drawn with its current fields before the
                            	// new id replaces it.
                            	drawObject(canvas);
                                
                            }
                            //new objects data
                            objID = getBits(16);
                            // Line width, arrowhead and the color flag reset for each object; the
                            // other shape fields do not.
                            objLineWidth = 2;
                            arrowHead = 8;
                            objColorSet = false;
                            break;
                        }
                        case OBJ_DRAW_TYPE_START_CODE: {
                        	objDrawType = getBits(8);                    		
                        	break;
                        }
                        case OBJ_X_COORD_START_CODE: {
                        	objXcoord = getBits(16);
                        	break;
                        }
                        case OBJ_Y_COORD_START_CODE: {
                        	objYcoord = getBits(16);
                        	break;
                        }
                        case OBJ_WIDTH_START_CODE: {
                        	objWidth = getBits(16);
                        	break;
                        }
                        case OBJ_HEIGHT_START_CODE: {
                        	objHeight = getBits(16);
                        	break;
                        }
                        case OBJ_COLOR_START_CODE: {
                        	if (objColorSet) {
                        		// A second or later color tag in the same object overwrites the
                        		// end color.
                        		objEndColor = getBits(32);
                        	} else {
                        		objColor = getBits(32);
                                objColorSet = true;
                        	}
                        	break;
                        }
                        case OBJ_LINEWIDTH_START_CODE: {
                        	objLineWidth = getBits(8);                    		
                        	break;
                        }
                        case OBJ_ARROWHEADSIZE_START_CODE: {
                        	arrowHead = getBits(8);                    		
                        	break;
                        }
                        case OBJ_TEXT_START_CODE: {
                        	text = getText();
                        	break;
                        }
                        case OBJ_POLYDATA_START_CODE: {
                        	fillPolygonData();
                        	break;
                        }
                        // Unknown tags consume only their 8 bits, so any payload after them is
                        // read as further tags.
                        default: {
                            break;
                        }
                    }
                }                
            } while (OBJ_SEQUENCE_END_START_CODE!=tagId);
        }
                
        private void drawObject(Canvas canvas) { // draw current object            	
        	// Maps video pixels to the target canvas: a 640-wide frame on a 1080-wide bitmap gives
        	// 1.6875.
        	float scaleX = (float)canvas.getWidth() / (float) width;
        	float scaleY = (float)canvas.getHeight() / (float) height;

        	float x1, x2, y1, y2;
            Paint mPaint = new Paint();            
            mPaint.setColor(objColor);
              
            switch (objDrawType) {
	            // Empty on purpose so MLINE falls through; the shared case below separates the two
	            // types by objDrawType.
	            case OBJ_DRAW_TYPE_MLINE: {
	            }
	            case OBJ_DRAW_TYPE_POLYGON: {
	            	if (nPoints == 0) { // no point data: nothing to draw
	            		objEndColor = -1;
	            		break;
	            	}
	            	// Points are scaled in copies, so points that carry over to the next object
	            	// stay in video pixels.
	            	float[] xPoints = this.xPoints.clone(), yPoints = this.yPoints.clone();
	            	for (int i=0; i<nPoints; ++i) {
	            		xPoints[i] *= scaleX;
	            		yPoints[i] *= scaleY;
	            	}
	            	if (objDrawType == OBJ_DRAW_TYPE_MLINE) {
	            		// Draws only if a color is negative as a signed int, which covers the -1
	            		// 'no end color' value and any ARGB color with alpha of 0x80 or more.
	            		if (objColor < 0 || objEndColor < 0) {
	            			Log.i("MediaPlayer", "OBJ_DRAW_TYPE_MLINE. nPoints=" + nPoints + " color=" + objColor);
		                	mPaint.setStyle(Paint.Style.STROKE);
		                	mPaint.setAntiAlias(true); 
		                	Path path = new Path();
		                	path.moveTo(xPoints[0], yPoints[0]);
		                	
		                	for (int i=1; i<nPoints; ++i) {
		                		path.lineTo(xPoints[i], yPoints[i]);
		                	}	                	
		                	// Returning to the first point closes the path, so MLINE is drawn as a
		                	// closed outline.
		                	path.lineTo(xPoints[0], yPoints[0]);
		                	path.close();
		                	canvas.drawPath(path, mPaint);	             
	            		}                    	
	            	} else {
		            	Log.i("MediaPlayer", "OBJ_DRAW_TYPE_POLYGON. nPoints=" + nPoints + " color=" + objColor);
	                	// POLYGON is filled instead of stroked.
	                	mPaint.setStyle(Paint.Style.FILL);
	                	mPaint.setAntiAlias(true); 
	                	Path path = new Path();
	                	path.moveTo(xPoints[0], yPoints[0]);

	                	for (int i=1; i<nPoints; ++i) {
	                		path.lineTo(xPoints[i], yPoints[i]);
	                	}	                	
	                	path.lineTo(xPoints[0], yPoints[0]);
	                	path.close();
	                	canvas.drawPath(path, mPaint);	             
	            	}
	            	// Clears the end color so it does not carry over to the next object.
	            	objEndColor = -1;
	                break;
	            }
	            case OBJ_DRAW_TYPE_BOX: {
	            	mPaint.setStrokeWidth(objLineWidth);
	            	mPaint.setStyle(Paint.Style.STROKE);
	                // Coordinates give the centre: x 100 with width 40 spans 80 to 120 before
	                // scaling.
	                x1 = objXcoord - objWidth / 2;
	                y1 = objYcoord - objHeight / 2;
	
	                x2 = x1 + objWidth;
	                y2 = y1 + objHeight;
	                
	                canvas.drawRect(x1 * scaleX, y1 * scaleY, x2 * scaleX, y2 * scaleY, mPaint);
	                break;
	            }
	            case OBJ_DRAW_TYPE_OVAL: {
	            	mPaint.setStrokeWidth(objLineWidth);
	            	mPaint.setStyle(Paint.Style.STROKE);
	                x1 = objXcoord - objWidth / 2;
	                y1 = objYcoord - objHeight / 2;
	
	                x2 = x1 + objWidth;
	                y2 = y1 + objHeight;
	                // The oval is inscribed in the same centred box as BOX.
	                canvas.drawOval(new RectF(x1 * scaleX, y1 * scaleY, x2 * scaleX, y2 * scaleY), mPaint);
	            	break;
	            }
            }
        }
	}
}
