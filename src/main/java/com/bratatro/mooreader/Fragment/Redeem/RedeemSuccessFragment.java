/*
 * Confirmation screen shown after a successful redemption, reusing the purchase-success layout. It
 * replaces the texts, hides the hangout button, repositions the library button, and asks the host
 * to open the library when that button is tapped. The host activity must implement
 * RedeemFragment.onFragmentInteraction.
 */
package com.bratatro.mooreader.Fragment.Redeem;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.R;

public class RedeemSuccessFragment extends Fragment implements View.OnClickListener {
	private TextView mTextViewTitle;
	private TextView mTextViewSubtitle;
	private Button mButtonHangout;
	private Button mButtonLibrary;
	/**
	 * Host callback, taken from the attaching context.
	 */
	RedeemFragment.onFragmentInteraction mListener;

	public static RedeemSuccessFragment newInstance() {
		RedeemSuccessFragment redeemFragment = new RedeemSuccessFragment();
		return redeemFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that lacks the interface makes this cast throw ClassCastException.
		mListener = (RedeemFragment.onFragmentInteraction) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_buy_success, container, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		mTextViewTitle = (TextView) view.findViewById(R.id.textView_buy_success_title);
		mTextViewSubtitle = (TextView) view.findViewById(R.id.textView_buy_success_subtitle);
		mButtonHangout = (Button) view.findViewById(R.id.button_buy_success_hangout);
		mButtonLibrary = (Button) view.findViewById(R.id.button_buy_success_library);
		mTextViewTitle.setText("兌換成功");
		mTextViewSubtitle.setText("前往書櫃查看您已兌換的書籍");
		mButtonHangout.setVisibility(View.GONE);
		// Replaces the layout params from XML so the library button takes over the space of the
		// hidden hangout button.
		mButtonLibrary.setLayoutParams(setButtonMargin());
		mButtonLibrary.setOnClickListener(this);
	}

	private RelativeLayout.LayoutParams setButtonMargin() {
		MooSystemManager sys = MooSystemManager.getInstance();
		// The button is 50dp tall, spans the parent width, and sits below the success image with
		// 16dp side margins and a 56dp top margin.
		int height = sys.dpToPx(50);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		int sided = sys.dpToPx(16);
		int top = sys.dpToPx(56);
		layoutParams.addRule(RelativeLayout.BELOW, R.id.imageView_buy_success);
		layoutParams.setMargins(sided, top, sided, 0);
		return layoutParams;
	}

	@Override
	public void onClick(View v) {
		// The library button is the only view wired to this listener, so v is not checked.
		mListener.goToLibraryFromRedeem();
	}


}
