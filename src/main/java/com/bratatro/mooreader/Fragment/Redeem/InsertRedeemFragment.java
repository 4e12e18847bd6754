/*
 * Screen where the user types a redeem code and looks up the books it offers. On submit the code
 * must be non-empty and a network connection present; the spinner is then shown and the book-list
 * request runs with the code. A status 200 response is parsed into MooBookV2 entries, which open a
 * RedeemFragment on the back stack together with the token and code. On status 404 the server's
 * description is toasted. The token is read only from the arguments that newInstance writes, so
 * the fragment has to be built through it.
 */
package com.bratatro.mooreader.Fragment.Redeem;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.bratatro.mooreader.Classes.MooBookV2;
import com.bratatro.mooreader.Classes.BratatroApi;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.R;
import com.bratatro.mooreader.Utils.ToastUtils;
import com.bratatro.mooreader.Utils.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsertRedeemFragment extends Fragment implements View.OnClickListener {
	String accessToken;
	/**
	 * Cleared and refilled on every response, then handed to the book-list screen.
	 */
	public ArrayList<MooBookV2> bookList = new ArrayList<>();
	private EditText mEditTextRedeemCode;
	ProgressBar mProgressBar;
	private ViewGroup rootViewGroup;
	private MooSystemManager system = MooSystemManager.getInstance();

	public static InsertRedeemFragment newInstance(String accessToken) {
		InsertRedeemFragment insertRedeemFragment = new InsertRedeemFragment();
		Bundle args = new Bundle();
		args.putString("accessToken", accessToken);
		insertRedeemFragment.setArguments(args);
		return insertRedeemFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without newInstance no arguments are set, getArguments() returns null, and this line
		// throws.
		accessToken = getArguments().getString("accessToken");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_redeem_insert, container, false);
		rootViewGroup = (ViewGroup) view.findViewById(R.id.root_redeem_insert);
		initView(view);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void initView(View view) {
		Toolbar mToolBar = (Toolbar) view.findViewById(R.id.toolbar_redeem_insert);
		Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_material);
		upArrow.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
		mToolBar.setNavigationIcon(upArrow);
		mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Looks the fragment up by the tag "InsertRedeem", so it must have been added
				// under exactly that tag or the lookup fails.
				getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("InsertRedeem")).commit();
			}
		});
		Button mButtonPostRedeem = (Button) view.findViewById(R.id.button_redeem_insert);
		mEditTextRedeemCode = (EditText) view.findViewById(R.id.edittext_redeem_insert);
		mButtonPostRedeem.setOnClickListener(this);
		Tools.setupUI(rootViewGroup, getActivity());
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar_redeem_insert);
		// Tints the indeterminate spinner; it stays hidden until a request starts.
		mProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.loading), PorterDuff.Mode.SRC_IN);
	}

	private void getRedeemBookList(final String redeemCode) {
		RedeemGetBookListAsyncTask getMeRedeem = new RedeemGetBookListAsyncTask(new GetRedeemListAsyncCallBack() {
			@Override
			public void onTaskComplete(String result) {
				// Hidden first, so the spinner stops in every outcome, including a failed parse.
				mProgressBar.setVisibility(View.GONE);
				// The fragment may have been left while the request was running. In that case
				// no screen is opened.
				if (getContext() == null) return;
				// Without the clear, a second submission would append to the books of the previous
				// code.
				bookList.clear();
				try {
					JSONObject jsonObject = new JSONObject(result);
					int status = jsonObject.getInt("status");
					if (status == 200) {
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						for (int i = 0; i < jsonArray.length(); i++) {
							MooBookV2 book = new MooBookV2();
							JSONObject object = jsonArray.getJSONObject(i);
							book.title = object.getString("title");
							book.author = object.getString("author");
							book.coverUrl = object.getString("cover");
							book.id = object.getString("bratatro_id");
							// For example, an id of "A12" gives "/temp/A12.jpg".
							book.tempCoverPath = String.format("/%s/%s.jpg", "temp", book.id);
							bookList.add(book);
						}
						RedeemFragment redeemFragment = RedeemFragment.newInstance(accessToken, redeemCode, bookList);
						// Added on the back stack, so pressing back returns to this input screen.
						getFragmentManager().beginTransaction().add(R.id.frameLayout_fragment, redeemFragment, "RedeemBookList")
								.addToBackStack("RedeemBookList")
								.commit();
					} else if (status == 404) {
						String description = jsonObject.getString("description");
						ToastUtils.showToast(getContext(), description);
					} else if (result.equals("目前網路不穩，請稍候再試")) {
						ToastUtils.showToast(getContext(), result);
					}
				} catch (JSONException e) {
					// An unparsable response is only logged; the user sees the spinner disappear
					// and no message.
					e.printStackTrace();
				}
			}
		});
		// The arguments are the endpoint URL and the code, in that order.
		getMeRedeem.execute(BratatroApi.API_GET_REDEEM_BOOK_LIST, redeemCode);
	}

	@Override
	public void onClick(View v) {
		String redeemCode = mEditTextRedeemCode.getText().toString();
		// Only an exactly empty string is rejected; a code made of spaces is sent.
		if ((redeemCode.equals(""))) {
			ToastUtils.showToast(getContext(), "請輸入兌換碼");
		} else if (system.haveNetworkConnection()) {
			mProgressBar.setVisibility(View.VISIBLE);
			getRedeemBookList(redeemCode);
		} else {
			ToastUtils.showToast(getContext(), "抱歉！本功能需要連上網路才能使用");
		}
	}


}
