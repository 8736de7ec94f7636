/*
 * Builds a confirmation dialog on a transparent style: setDialogType inflates either a sure-only
 * or a sure-and-cancel layout, wires its buttons to the optional listeners and remembers the title
 * view that setContent writes to. The static factories run that sequence and disable dismissal by
 * touching outside. setDialogType has to run before setContent, because mContent is only assigned
 * there.
 */
package cn.galvalix.tuoguang.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.galvalix.tuoguang.R;

public class DialogView extends Dialog
{  
	public enum DialogType {
		DialogType_Sure,
		DialogType_SureAndCancel,
	};
	
	private TextView mContent;
	
	private SureListener mSureListener = null;
	private CancelListener mCancelListener = null;
	
	public DialogView(Context context)
	{
		super(context, R.style.transparent_dialog);
	}
	
	public DialogView setDialogType(DialogType type) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = null;
		switch (type) {
		case DialogType_Sure:
			view  = inflater.inflate(R.layout.dialog_sure, null);
			getWindow().setContentView(view);
			
			View sureView = view.findViewById(R.id.sure);
			sureView.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View v) {
						// The listener is read at click time, so it may be attached after the
						// dialog is created; either way the dialog dismisses itself.
						if(mSureListener != null){
							mSureListener.sureClick();
						}
						DialogView.this.dismiss();
					}
				});
			break;

		case DialogType_SureAndCancel:
			view = inflater.inflate(R.layout.dialog_sure_cancel, null);
			getWindow().setContentView(view);
			
			sureView = view.findViewById(R.id.sure);
			sureView.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View v) {
						if(mSureListener != null){
							mSureListener.sureClick();
						}
						DialogView.this.dismiss();
					}
				});
			
			View cancelView = view.findViewById(R.id.cancel);
			cancelView.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View v) {
						// Cancel follows the same rule: the callback is optional and the dialog
						// closes regardless.
						if(mCancelListener != null){
							mCancelListener.CancelClick();
						}
						DialogView.this.dismiss();
					}
				});
			break;
		default:
			break;
		}
		
		// Looked up from whichever layout the switch just inflated, so setContent writes into the
		// view now shown.
		mContent = (TextView)view.findViewById(R.id.title);
		return this;
	}
	
	public DialogView setContent(String title) {
		mContent.setText(title);
		return this;
	}
	
	public void setSureListener(SureListener listener) {
		mSureListener = listener;
	}
	
	public void setCancelListener(CancelListener listener) {
		mCancelListener = listener;
	}
	
	/**
	 * Unlike the other factories this sets no content, so the title stays as the layout defines it
	 * until setContent is called.
	 */
	public static DialogView create(Context context, DialogType type) {
		DialogView dialog =  new DialogView(context);
		dialog.setDialogType(type);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	public static DialogView createSureDialog(Context context, String title) {
		DialogView dialog =  new DialogView(context);
		dialog.setDialogType(DialogType.DialogType_Sure);
		dialog.setContent(title);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	public static DialogView createSureAndCancelDialog(Context context, String title) {
		DialogView dialog =  new DialogView(context);
		dialog.setDialogType(DialogType.DialogType_SureAndCancel);
		dialog.setContent(title);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	public static DialogView createSureAndCancelDialog(Context context, int contentStrID) {
		DialogView dialog =  new DialogView(context);
		dialog.setDialogType(DialogType.DialogType_SureAndCancel);
		// The id is resolved through the context's resources first, so contentStrID must name a
		// string resource.
		dialog.setContent(context.getResources().getString(contentStrID));
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	public interface  SureListener {
		void  sureClick();
	}
	
	public interface  CancelListener {
		void  CancelClick();
	}
}
