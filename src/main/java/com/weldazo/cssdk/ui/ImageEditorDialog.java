/*
 * Shows a dialog that previews an image handed over in an Intent. On submit it re-encodes the
 * image as JPEG and returns the result to the ClientChatActivity through handleImageResult. The
 * static show method allows only one dialog at a time, and onDismiss releases that guard and the
 * preview bitmap. onCreate takes the bitmap from the Intent's file or content URI, downsampled to
 * the screen, or else from a Bitmap in the "data" extra; if neither works it hands the Intent back
 * with code 1. Submitting writes a JPEG file: small files return their bytes with code 2, and
 * larger ones upload the file and return its URL and a thumbnail with code 3.
 */
package com.weldazo.cssdk.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.weldazo.voice.callback.AppConfig;
import com.weldazo.app.net.upload.PhotoUploadTask;
import com.weldazo.image.util.BitmapScaler;
import com.weldazo.image.util.Logger;
import com.weldazo.image.util.StoragePaths;
import com.weldazo.sdk.qplus.api.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpResponse;

public class ImageEditorDialog extends Dialog implements DialogInterface.OnDismissListener {
	ImageView imageView;
	Button submitButton;
	private ClientChatActivity activity;
	
	/**
	 * Bound to the looper of the thread that constructs the dialog; the worker thread posts
	 * activity callbacks and the upload start through it so they run on that thread.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Package-private, so callers go through show, which sets the single-dialog flag. Touches
	 * outside do not close the dialog, and each dismissal reaches onDismiss.
	 */
	ImageEditorDialog(ClientChatActivity context, Intent intent) {
		super(context, R.style.qplus_theme);
		activity = context;
		this.intent = intent;
		setCanceledOnTouchOutside(false);
		setOnDismissListener(this);
	}
	
	
	/**
	 * Guards sShowing, which stays true from a successful show until the open dialog's onDismiss;
	 * both are static so the rule spans all instances.
	 */
	private static Object sLock = new Object();
	private static boolean sShowing = false;
	
	private Intent intent;
	public Intent getIntent() {
		return intent;
	}
	


	@Override
	public void onDismiss(DialogInterface dialog) {
		// The view lets go of the bitmap before it is recycled, so it never draws a recycled
		// bitmap.
		imageView.setImageBitmap(null);
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		System.gc();
		
		// Clearing the flag here lets show open a new dialog only after this one is gone,
		// whatever way it was dismissed.
		synchronized(sLock) {
			sShowing = false;
		}
	}
	
	/**
	 * JPEG quality for both compress calls on submit, read from the "quality" extra and defaulting
	 * to 30 when the extra is absent.
	 */
	int quality;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_editor);

		imageView = (ImageView) findViewById(R.id.edit_image);
		submitButton = (Button) findViewById(R.id.submit);
		submitButton.setText("确定");
		
		quality = getIntent().getIntExtra("quality", 30);

		submitButton.setOnClickListener(new View.OnClickListener() {
			
			// Lives on the listener instance and is never reset, so every tap after the first is
			// ignored while this dialog exists.
			boolean submitting = false;
			
			@Override
			public void onClick(View v) {
				if (!submitting) {
					submitting = true;
				} else {
					return;
				}
				final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

					ProgressDialog progressDialog;
					@Override
					protected void onPreExecute() {
						progressDialog = new ProgressDialog(getContext());
						progressDialog.setCanceledOnTouchOutside(false);
						// Not cancelable: back would reach the editor, whose dismiss recycles
						// the bitmap the worker still uses.
						progressDialog.setCancelable(false);
						progressDialog.setMessage("处理图片，请稍候...");
						progressDialog.show();
					}
					
					@Override
					protected void onPostExecute(Void result) {
					}
					
					@Override
					protected Void doInBackground(Void... params) {
						final String name = UUID.randomUUID().toString();
						File p = StoragePaths.getImageDir();
						File file = new File(p.getAbsolutePath() + "/" + name);
						if (file.exists()) {
							file.delete();
						}
						// Any failure creating, opening or writing the file ends the task through
						// returnWithFallback, which returns the original Intent with code 1.
						try {
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
							returnWithFallback();
							return null;
						}
						FileOutputStream fos = null;
						try {
							
							fos = new FileOutputStream(file);
						}
						catch(Exception e) {
							e.printStackTrace();
							returnWithFallback();
							return null;
						}
						try {
							bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
							fos.flush();
						}
						catch(Exception e) {
							e.printStackTrace();
							returnWithFallback();
							return null;
						}
						finally {
							if (fos != null) {
								try {
									fos.close();
									fos = null;
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						Logger.debug("", "file len is = " + file.length());
						
						// 小图直接返回图片数据，大图生成缩略图并上传原图
						if (file.length() < 64512L) {
							ByteArrayOutputStream outStream = null;
							// The buffer starts at width times height bytes and grows if needed;
							// the bitmap is compressed again at the same quality so its bytes can
							// travel in the Intent with the file path.
							outStream = new ByteArrayOutputStream(bitmap.getHeight() * bitmap.getWidth());
							bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
							Intent intent = new Intent();
							final long fileLen = file.length();
							Logger.debug("editor", "file len : " + fileLen + " " + outStream.size());
							intent.putExtra(
									"extra_bitmap_PATH",
									file.getAbsolutePath());
							intent.putExtra(
									"extra_bitmap_data",
									outStream.toByteArray());
							progressDialog.dismiss();
							// The dialog is dismissed, and so recycles the bitmap, only after the
							// byte array is built.
							dismiss();
							handler.post(new Runnable() {
								@Override
								public void run() {
									activity.handleImageResult(getContext(), 2, intent, progressDialog);
								}
							});
							
						}
						else {
							try {
								
							// The thumbnail is scaled by BitmapScaler with 200 and 200 as the size
							// arguments and compressed at quality 40. It is recycled once its
							// bytes are in outStream, which onUploaded reads later.
							final Bitmap thumbnail = BitmapScaler.scaleBitmap(bitmap, 200, 200);
							final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
							thumbnail.compress(Bitmap.CompressFormat.JPEG, 40, outStream);
							thumbnail.recycle();
							
							progressDialog.dismiss();
							
							// The full JPEG file written above is uploaded, not the thumbnail.
							PhotoUploadTask uploadTask = new PhotoUploadTask(getContext(), file.getAbsolutePath()) {

								@Override
								public void onUploaded(String path) {

									byte[] thumbData = outStream.toByteArray();
									// The path from the upload is appended to AppConfig.IMG_HOST,
									// and the resulting URL is returned with code 3.
									path = AppConfig.IMG_HOST + path;
									final Intent intent = new Intent();
									intent.putExtra("extra_bitmap_url", path);
									intent.putExtra("extra_bitmap_PATH", file.getAbsolutePath());
									intent.putExtra("extra_bitmap_data", thumbData);
									progressDialog.dismiss();
									dismiss();
									handler.post(new Runnable() {
										@Override
										public void run() {
											activity.handleImageResult(getContext(), 3, intent, progressDialog);
										}
									});

								}

								@Override
								public void onCancelUpload() {
									// Cancelling only dismisses the dialog; no result reaches the
									// activity.
									dismiss();
								}

								@Override
								public void onUploadFailed() {
									// On failure the user sees a toast and the activity receives
									// no result.
									progressDialog.dismiss();
									dismiss();
									handler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getContext(), "图片上传失败", Toast.LENGTH_SHORT).show();
										}
									});
								}
								
							};
							
							// execute is posted to the handler rather than called here, because
							// this code runs in doInBackground and AsyncTask.execute is meant for
							// the main thread.
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									uploadTask.execute(new HttpResponse[0]);
								}
							});
							
							}
							catch(Exception e) {
								// A failure while building the thumbnail or the upload task falls
								// back to code 1.
								progressDialog.cancel();
								progressDialog.dismiss();
								e.printStackTrace();
								Logger.error("", "update pic error");
								returnWithFallback();
							}
							finally {
								if (fos != null) {
									try {
										fos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
				
						}

						return null;
					
					}

				};
				task.execute();
			}
		});
		
		// The URI is tried first; if a bitmap decodes from it, the "data" extra is ignored.
		final Intent intent = getIntent();
		File file = null;
		Uri uri = intent.getData();
		file = resolveFile(uri);
		if (file != null) {
			bitmap = decodeScaledBitmap(file);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				return;
			}
		}
		Bundle extras = intent.getExtras();
		bitmap = getBitmapFromExtras(extras);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		else {
			returnWithFallback();
		}
	}
	
	/**
	 * Dismissing first lets onDismiss clear the flag and recycle the bitmap; then the activity
	 * gets code 1 with the unchanged Intent that opened the dialog.
	 */
	private void returnWithFallback() {
		dismiss();
		handler.post(new Runnable() {
			@Override
			public void run() {
				activity.handleImageResult(getContext(), 1, intent, null);
			}
		});
	}
	
	
	private File resolveFile(Uri uri) {
		File file = null;
		if (uri != null) 
		{
			String scheme = uri.getScheme();
			if ("file".equals(scheme)) 
			{
				// A file URI maps directly to its path, with no check that the file exists;
				// decoding a missing file gives null.
				file = new File(uri.getPath());
			} 
			else if ("content".equals(scheme)) 
			{
				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				// A provider without the DATA column, no cursor, no row or no path give null, so
				// the "data" extra is tried next.
				try {
					Cursor actualimagecursor = activity.managedQuery(uri, filePathColumn, null, null, null);
					int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					actualimagecursor.moveToFirst();
					String img_path = actualimagecursor.getString(actual_image_column_index);
					file = new File(img_path);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}
	
	Bitmap bitmap;
	private Bitmap getBitmapFromExtras(Bundle extras) {
		if (extras == null) {
			return null;
		}
		// Only a Bitmap value counts; a missing key or any other type under "data" yields null.
		Object object = extras.get("data");
		if (object != null) {
			if (object instanceof Bitmap) {
				return (Bitmap) object;
			}
		}

		return null;  	
	}
	
	//设置一定的缩放比对源图片进行缩放
	public Bitmap decodeScaledBitmap(File  imgFile) {
		BitmapFactory.Options	optsDown = new	BitmapFactory.Options();
		//只读取图片尺寸，不解码像素
		optsDown.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
		// outHeight.
		BitmapFactory.decodeFile(imgFile.getAbsolutePath(), optsDown);
		//得到到的原始图片大小；
		float w = optsDown.outWidth;
		float	h = optsDown.outHeight;
		// sampleSize doubles only while both width and height still exceed the screen. For
		// example, a 4000x3000 image on a 1080x1920 screen gives sampleSize=2, which decodes as
		// 2000x1500.
		int sampleSize = 1;
		DisplayMetrics dm = new DisplayMetrics();
		Display display = activity.getWindowManager().getDefaultDisplay();
		
		display.getMetrics(dm);
		
		//wd,hd为屏幕大小
		float wd = display.getWidth();
		float hd = display.getHeight();
		//宽高都超过屏幕时，采样率加倍；
		while (w/sampleSize > wd && h/sampleSize > hd){
			// Both sides must exceed the screen, so a very wide but short image keeps sampleSize
			// 1.
			sampleSize *= 2;
			Logger.debug("", "调整大小4");
		}
		//设置缩放比；
		optsDown.inSampleSize = sampleSize;
		optsDown.inJustDecodeBounds = false;
		Bitmap	tagImg = null;
		tagImg = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), optsDown);
		// A file BitmapFactory cannot decode gives null, and onCreate then tries the extra.
		if (tagImg == null) {
			tagImg = null;
		}
		//如果图像宽度大于屏幕，对图像进行按比缩放；
		else if (tagImg.getWidth() > dm.widthPixels) {
			// Continuing the example, the 2000x1500 result is wider than 1080, so it becomes 1080
			// by 1500*1080/2000 = 810.
			tagImg = Bitmap.createScaledBitmap(tagImg, dm.widthPixels, 
					(int) (1.0 * tagImg.getHeight() * dm.widthPixels / tagImg.getWidth()),true);
		}
		//如果图像宽度不大于屏幕而高度大于屏幕，按屏幕高度等比缩放；
		else if (tagImg.getHeight() > dm.heightPixels) {			
			// For example, a 1000x3000 image on a 1080x1920 screen keeps sampleSize 1 and is not
			// too wide, so it is scaled to 1000*1920/3000 = 640 by 1920.
			tagImg = Bitmap.createScaledBitmap(tagImg, (int) (1.0 * tagImg.getWidth() * dm.heightPixels / tagImg.getHeight()), 
					dm.heightPixels, true);
		}
		return tagImg;
	}
	
	public static void show(ClientChatActivity context, Intent intent) {
		// The check and the set happen under one lock, so two concurrent calls cannot both open a
		// dialog; a call made while one is showing returns without effect.
		synchronized(sLock) {
			if (sShowing) {
				return;
			}
			else {
				sShowing = true;
			}
		}
		ImageEditorDialog dialog = new ImageEditorDialog(context, intent);
		dialog.show();
		return;
	}


}
