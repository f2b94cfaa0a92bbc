/*
 * Static helpers for decoding and scaling images into drawables, masking bitmaps to rounded
 * corners, and converting dates to and from strings, plus small lookups for the device id, the
 * hardware keyboard and HTTP error messages. Both loadBitmap overloads and scaleContactImage
 * decode a bitmap and pass it to resizeImage, which does the actual scaling. In those sizing
 * arguments -1 means the side is derived from the other to keep the aspect ratio. The date helpers
 * pair up: dateToUtcString writes the same pattern that UtcStringToDate and isExpired read.
 */
package com.evrizo.mobile.android;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Util {
	/**
	 * Corner radius in pixels used by the one-argument getRoundedCornerBitmap.
	 */
	private static final float ROUND_CORNER_RADIUS = 4.0F;

	public static Drawable loadBitmap(Context context, int resId, int newWidth,
			int newHeight) {
		// A -1 side is derived from the other one, so at least one side must be given.
		if ((newWidth == -1) && (newHeight == -1)) {
			throw new IllegalArgumentException();
		}

		Bitmap image = BitmapFactory.decodeResource(context.getResources(), resId);
		return resizeImage(image, newWidth, newHeight);
	}

	public static Drawable loadBitmap(String pathFilename, int newWidth,
			int newHeight) {
		if ((newWidth == -1) && (newHeight == -1) || (pathFilename == null)) {
			throw new IllegalArgumentException();
		}

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels, so the real
		// decode can be subsampled.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathFilename, options);

		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Integer subsampling, which BitmapFactory rounds down to a power of two: outWidth 1000
		// and newWidth 300 give 3, decoded as 2, so a 500-wide bitmap reaches resizeImage, which
		// scales it to 300.
		if (newWidth < options.outWidth) {
			opt.inSampleSize = options.outWidth / newWidth;
		}

		Bitmap image = BitmapFactory.decodeFile(pathFilename, opt);
		// decodeFile returns null when the file cannot be decoded, and that null is passed on to
		// the caller.
		if (image == null) {
			return null;
		}

		return resizeImage(image, newWidth, newHeight);
	}

	public static Drawable resizeImage(Bitmap image, int newWidth,
			int newHeight) {
		if (image == null) {
			return null;
		}

		int width = image.getWidth();
		int height = image.getHeight();

		float scaleWidth = 0;
		float scaleHeight = 0;

		// Each given side gets its own factor, and a -1 side copies the other factor: a 200x100
		// image with newWidth 50 and newHeight -1 gives 0.25 for both sides, so the result is
		// 50x25.
		if (newWidth != -1) {
			scaleWidth = ((float) newWidth) / width;
		}
		if (newHeight != -1) {
			scaleHeight = ((float) newHeight) / height;
		}
		if (newWidth == -1) {
			scaleWidth = scaleHeight;
		}
		if (newHeight == -1) {
			scaleHeight = scaleWidth;
		}

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		// The matrix scales the full source rectangle, and filtering is on to smooth the scaled
		// pixels.
		Bitmap resizedBitmap = Bitmap.createBitmap(image, 0, 0, width, height,
				matrix, true);
		return new BitmapDrawable(resizedBitmap);
	}


	/**
	 * Masks the bitmap to rounded corners: an opaque rounded rectangle is drawn first, then SRC_IN
	 * keeps source pixels only where that mask has alpha, so the corners stay transparent.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
				.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Clearing to fully transparent leaves zero alpha outside the rounded rectangle, which is
		// what SRC_IN needs.
		canvas.drawARGB(0, 0, 0, 0);
		// Only the alpha of this color matters, since SRC_IN takes its color from the source
		// bitmap.
		paint.setColor(0xFF424242);
		canvas.drawRoundRect(rectF, ROUND_CORNER_RADIUS, ROUND_CORNER_RADIUS, paint);

		paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Converts a String with format yyyy/MM/dd HH:mm:ss into a Date. yyyy is 4
	 * digits | MM is 2 digits | dd is 2 digits | HH is 2 digits | mm is 2
	 * digits.
	 * 
	 * @param string
	 *            The date.
	 * @return a date.
	 */
	public static Date stringToDate(String string) {
		Date parsed = null;
		try {
			// Slashes and the space are quoted literals, and parsing uses the default locale and
			// time zone.
			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH:mm:ss");
			parsed = inputFormat.parse(string);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any parse failure, including a null string, is printed and yields null.
		return parsed;
	}

	public static Date UtcStringToDate(String utcString){
		Date parsed = null;
		try {
			// The 'Z' is a quoted literal, not parsed as a zone, so the time zone is set to UTC
			// explicitly.
			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			parsed = inputFormat.parse(utcString);
		} catch (Exception e) {
		}
		// Parse failures are swallowed silently and return null.
		return parsed;
	}

	public static boolean isExpired(String utcString){
		Date d = UtcStringToDate(utcString);
		// A string that cannot be parsed counts as not expired, and only a time strictly before
		// now is expired.
		return d != null && d.compareTo(new Date(System.currentTimeMillis())) < 0;
	}

	public static String dateToUtcString(Date date){
		// Same pattern and UTC zone as UtcStringToDate, so its output parses back to the same
		// second.
		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return inputFormat.format(date);
	}
	public static String dateToLocalizedString(Date date, Context contexet){
		String inFormat;
		// The user's 24-hour setting picks the pattern, and the 12-hour one adds an AM/PM marker.
		if (DateFormat.is24HourFormat(contexet)) {
			inFormat = "MMM dd, yyyy kk:mm";
		} else {
			inFormat = "MMM dd, yyyy h:mm aa";
		}
		return DateFormat.format(inFormat, date).toString();
	}
	
	public static String getUniqueDeviceId(Context context){
		DeviceUuidFactory uuidFactory =
			new DeviceUuidFactory(context);
		// Returns the string form of the UUID that DeviceUuidFactory gives for this context.
		return uuidFactory.getDeviceUuid().toString();
	}
	
	/**
	 * Return one of the formats:
	 * today: (24h) kk:mm, (12h) h:mm aa
	 * other days: (24h) MMM dd, kk:mm, (12h) MMM dd, h:mm aa
	 * 
	 * @param date
	 * @param context
	 * @return the formatted date
	 */
	public static String dateToImString(Date date, Context context){
		String inFormat;
		
		final Calendar newCal = Calendar.getInstance();
		newCal.setTime(date);
		final Calendar today = Calendar.getInstance();
		
		// Same day means equal year and day of year, both computed in the default time zone, so
		// only the time is shown for today.
		if (newCal.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& newCal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
			if (DateFormat.is24HourFormat(context)) {
				inFormat = "kk:mm";
			} else {
				inFormat = "h:mm aa";
			}
			return DateFormat.format(inFormat, date).toString();
		}else{
			if (DateFormat.is24HourFormat(context)) {
				inFormat = "MMM dd, kk:mm";
			} else {
				inFormat = "MMM dd, h:mm aa";
			}
			return DateFormat.format(inFormat, date).toString();
		}
	}

	/**
	 * Possible values for the keyboard field of the Configuration object:
	 * KEYBOARD_12KEY : a 12-key keypad, KEYBOARD_NOKEYS : no keyboard at all,
	 * KEYBOARD_QWERTY : a qwerty keyboard.
	 * 
	 * @param context
	 * @return true if any hardware keyboard is available
	 */
	public static boolean isHardwareKeyboardAvailable(Context context) {
		// Any keyboard type other than KEYBOARD_NOKEYS counts, including a 12-key keypad.
		return context.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
	}

	/**
	 * Translates HTTP error codes into localized messages.
	 * @param errorCode the errorCode
	 * @param context The android context, needed to access the localized strings.
	 * @return The localized string corresponding to the error code.
	 */
	public static String errorCodeToMessage(int errorCode, Context context) {
		// Codes other than 404 and 403 return this empty string.
		String s = "";

		switch (errorCode) {
		case HttpURLConnection.HTTP_NOT_FOUND:
			s = context.getResources().getString(R.string.error_404);
			break;
		case HttpURLConnection.HTTP_FORBIDDEN:
			s = context.getResources().getString(R.string.error_403);
			break;
		}

		return s;
	}

	/**
	 * Works like the one-argument version, but takes the radius from pixels and adds an outline.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
				.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		float roundPx = pixels;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xFF424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		

		// A black outline along the same rounded rectangle is drawn with the same paint, and
		// stroke width 0 means a one-pixel hairline.
		paint.setColor(0xFF000000);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		return output;
	}

	public static Drawable scaleContactImage(byte[] data, int width, int density) {
		Drawable drawable = null;
		// Null data returns null without decoding.
		if (data != null) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);

			BitmapFactory.Options opt = new BitmapFactory.Options();
			// With inScaled off and equal densities the decoder applies no density scaling, so
			// only inSampleSize shrinks the image.
			opt.inScaled = false;
			opt.inTargetDensity = density;
			opt.inDensity = density;
			// Same subsampling as loadBitmap: a 400-wide photo with width 96 gives 4, so the
			// decode is a quarter size before the exact resize.
			if (width < options.outWidth) {
				opt.inSampleSize = options.outWidth / width;
			}
			if (data != null) {
				Bitmap theImage = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
				if (theImage == null) {
					return null;
				} else {
					// Height -1 keeps the aspect ratio, so only the width is fixed.
					drawable = resizeImage(theImage, width, -1);
					// At scale 1 the drawable holds theImage itself, which must then stay.
					if (((BitmapDrawable) drawable).getBitmap() != theImage) {
						theImage.recycle();
					}
				}
			}
		}
		return drawable;
	}
}
