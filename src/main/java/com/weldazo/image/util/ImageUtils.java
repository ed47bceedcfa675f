package com.weldazo.image.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class ImageUtils {
	/**
	 * 图片圆角化
	 */
	public static Bitmap roundBitmap(Bitmap bitmap, int pixels) {

		/*
		 * 生成规定大小的图片
		 */
		Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);

				/*
		 * 创建圆角矩形图片
		 */
		Bitmap roundedImage = Bitmap.createBitmap(150, 150,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(roundedImage);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, 150, 150);
		RectF rectF = new RectF(rect);

        /*
		 * 绘制圆角矩形
         */
		paint.setAntiAlias(true);
		// The rounded rectangle is the mask, and it must be drawn before the picture for SRC_IN to
		// clip to it. pixels is the corner radius in the 150 by 150 output.
		canvas.drawRoundRect(rectF, pixels, pixels, paint);

        /*
		 * 设置图片叠加效果
         */
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(scaleBitmap, null, rect, paint);
		// Only the scaled copy is recycled; the caller still owns the input bitmap, which comes
		// back itself when it is an immutable 150 by 150 picture.
		if (scaleBitmap != bitmap) {
			scaleBitmap.recycle();
		}
		return roundedImage;
	}
	
	/**
	 * 1byte len + lens(ext) 
	 * + 2 bytes picLen + pic
	 */
	public static byte[] buildPacket(int base,String ext,byte[] pic,int picLen){
		byte[] extData = StringCodec.stringToBytes(ext);
		// The extra three bytes hold the ext length and the picture length, and bytes before base
		// stay zero. With base 4, a 10-byte ext and picLen 100, len is 117.
		int len = base + extData.length + picLen + 3;
		byte[] result = new byte[len];		
		int tmppos = base;
		result[tmppos++] = (byte) (extData.length & 0x0ff);
		
		System.arraycopy(extData, 0, result, tmppos, extData.length);		
		tmppos+=extData.length;
		
		byte[] picBytes = ByteUtils.intToBytes(picLen);
		// Only two bytes of the length are written, so picLen must fit in two bytes, just as ext
		// must fit in 255.
		result[tmppos++] = picBytes[0];
		result[tmppos++] = picBytes[1];
		System.arraycopy(pic, 0, result, tmppos, picLen);
		
		return result;
	}
	
	/**
	 * Reads from offset 0 with no base, so callers must pass data that starts at the length byte.
	 */
	public static String extractUrl(byte[] data){
		int tmpPos = 0;
		// The length byte is unsigned, as buildPacket writes it (0 to 255).
		int len = data[tmpPos] & 0xff;
		byte[] exts = new byte[len];
		System.arraycopy(data, tmpPos+1, exts, 0, len);
		return StringCodec.bytesToString(exts);
	}
	
	/**
	 * 取得包内的图片数据（略缩图）
	 */
	public static byte[] extractPic(byte[] data){
		int tmpPos = 0;
		int len = data[tmpPos] & 0xff;
		// The two length bytes follow the ext bytes and are little-endian, matching buildPacket.
		int picLen = ByteUtils.combineShort(data[len+1], data[len+2]);
		byte[] pic = new byte[picLen];
		System.arraycopy(data, len+3, pic, 0, picLen);
		return pic;
	}

}
