/*
 * Lists the books a redeem code offers and lets the user redeem one of them. The code, token and
 * list arrive in the arguments from newInstance. The adapter is built in onCreate, the list and
 * toolbar are bound in onCreateView, and the adapter is attached in onStart. Tapping a row opens
 * the book's intro. Tapping its button asks for confirmation and then posts the redemption with
 * token, code and book id; if there is no token, login goes through the host, and loginDone
 * retries the same book. On 200 the host syncs and a success screen is pushed, on 401 a re-login
 * dialog appears, and any other status shows its description. The host activity must implement
 * onFragmentInteraction.
 */
package com.bratatro.mooreader.Fragment.Redeem;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bratatro.mooreader.Adapter.Store.RedeemBookListRecyclerViewAdapter;
import com.bratatro.mooreader.Classes.MooBookV2;
import com.bratatro.mooreader.Classes.MooResponse;
import com.bratatro.mooreader.Classes.BratatroApi;
import com.bratatro.mooreader.Controller.FragmentController;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.Managers.StatusViewManager;
import com.bratatro.mooreader.R;
import com.bratatro.mooreader.Utils.ToastUtils;
import com.bratatro.mooreader.Utils.Tools;

import java.util.ArrayList;

public class RedeemFragment extends Fragment implements RedeemBookListRecyclerViewAdapter.ViewListener {

	private String accessToken;
	private String redeemCode;
	/**
	 * Set in onAttach from the host and cleared in onDetach.
	 */
	private RedeemFragment.onFragmentInteraction onFragmentInteraction;
	private ArrayList<MooBookV2> redeemBookList;
	private RecyclerView mMainRecyclerView;
	private RecyclerView.Adapter recyclerViewAdapter;
	private LinearLayoutManager linearLayoutManager;
	private StatusViewManager statusViewManager;
	private ViewGroup rootViewGroup;
	/**
	 * Remembers the book from the last button tap so that loginDone can redeem it once login
	 * finishes.
	 */
	private String bookID;
	private MooSystemManager systemManager = MooSystemManager.getInstance();

	/**
	 * Shared by the no-token dialog and the 401 dialog; login only starts when the device is
	 * online.
	 */
	DialogInterface.OnClickListener ClickToLogin = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (systemManager.haveNetworkConnection()) {
				onFragmentInteraction.startOAuthLoginInLibrary();
			} else {
				ToastUtils.showToast(getContext(), "此功能需在裝置連網時才能使用");
			}
		}
	};

	public static RedeemFragment newInstance(String accessToken, String redeemCode, ArrayList<MooBookV2> redeemBookList) {
		RedeemFragment redeemFragment = new RedeemFragment();
		Bundle args = new Bundle();
		args.putString("accessToken", accessToken);
		args.putString("RedeemCode", redeemCode);
		args.putSerializable("BookList", redeemBookList);
		redeemFragment.setArguments(args);
		return redeemFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		accessToken = args.getString("accessToken");
		redeemCode = args.getString("RedeemCode");
		// Unchecked cast: the list must have been stored by newInstance as an ArrayList of
		// MooBookV2.
		redeemBookList = (ArrayList<MooBookV2>) args.getSerializable("BookList");
		// The adapter is built here, before any view exists, and is only attached to the list in
		// onStart.
		initListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_redeem_booklist, container, false);
		rootViewGroup = (ViewGroup) view.findViewById(R.id.root_redeem_booklist);
		initView(view);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Rebuilt on every start; the loading view shown here is hidden again at once, because the
		// books are already in memory.
		statusViewManager = new StatusViewManager(getContext(), rootViewGroup);
		showLoadingView(true);
		initBookRecyclerList();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement the interface makes attaching fail with a
		// RuntimeException.
		if (context instanceof onFragmentInteraction) {
			onFragmentInteraction = (onFragmentInteraction) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Null after detach. The dialog callbacks that call it assume the fragment is still
		// attached; the task callback checks.
		onFragmentInteraction = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void initView(View view) {
		mMainRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_redeem_booklist);
		linearLayoutManager = new LinearLayoutManager(getContext());
		mMainRecyclerView.setLayoutManager(linearLayoutManager);
		Toolbar mToolBar = (Toolbar) view.findViewById(R.id.toolbar_redeem_booklist);
		Drawable upArrow = ContextCompat.getDrawable(getActivity(), R.drawable.abc_ic_ab_back_material);
		upArrow.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
		mToolBar.setNavigationIcon(upArrow);
		mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Popping the back stack undoes the transaction that added this screen and returns
				// to the code input.
				getFragmentManager().popBackStack();
			}
		});
	}

	private void initListener() {
		recyclerViewAdapter = new RedeemBookListRecyclerViewAdapter(this, redeemBookList, this);
	}

	private void showLoadingView(Boolean show) {
		statusViewManager.showLoading(show);
	}

	private void initBookRecyclerList() {
		showLoadingView(false);
		mMainRecyclerView.setAdapter(recyclerViewAdapter);
	}

	@Override
	public void recyclerViewOnClick(int position) {
		// The adapter was given this same list, so its positions index straight into it.
		MooBookV2 book = redeemBookList.get(position);
		FragmentController.showBookIntroFragment(getFragmentManager(), book);
	}

	@Override
	public void buttonOnClick(final String id) {
		// Saved before the dialog, because a login detour loses the id passed here.
		bookID = id;
		DialogInterface.OnClickListener positiveOnClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (systemManager.haveNetworkConnection()) {
					// A null or empty token counts as logged out.
					if(accessToken==null||accessToken.equals(""))
						Tools.showDialog(getActivity(), "請先登入或註冊", "", true, "登入或註冊", null, ClickToLogin, null);
					else
						getBook(id);
				} else {
					ToastUtils.showToast(getContext(), "此功能需在裝置連網時才能使用");
				}
			}
		};
		Tools.showDialog(getActivity(), "您確定要兌換此書？", "點擊確定後書籍將不能再更換", true, "確定", "取消", positiveOnClickListener, null);
	}

	public interface onFragmentInteraction {
		void goToLibraryFromRedeem();

		void sync();

		void startOAuthLoginInLibrary();
	}

	/**
	 * The host calls this after login; the new token replaces the old one and the book saved by
	 * the last button tap is redeemed.
	 */
	public void loginDone(String accessToken){
		this.accessToken = accessToken;
		getBook(bookID);
	}

	public void updateMainRecyclerView(int position, Bitmap bitmap) {
		// Only rows currently on screen are updated; for example, with rows 2 to 6 visible,
		// position 8 is ignored.
		int first = linearLayoutManager.findFirstVisibleItemPosition();
		int last = linearLayoutManager.findLastVisibleItemPosition();
		if (position < first || position > last) {
			return;
		} else {
			RecyclerView.ViewHolder viewHolder = mMainRecyclerView.findViewHolderForAdapterPosition(position);
			// none between a data change and the next layout, which binds the row with the saved cover
			if (viewHolder == null) return;
			ImageView cover = (ImageView) viewHolder.itemView.findViewById(R.id.imageView_search_book_cover);
			cover.setImageBitmap(bitmap);
		}
	}

	private void getBook(String bookID) {
		RedeemGetBookAsyncTask getBookAsyncTask =
				new RedeemGetBookAsyncTask(new RedeemGetBookAsyncCallBack() {
					@Override
					public void onTaskComplete(MooResponse response) {
						// The fragment may have been left while the request was running. In that
						// case the screen is not touched.
						if (getContext() == null) return;
						if (response.getStatus() == 200) {
							// The host is told to sync before the success screen is pushed over
							// this list.
							onFragmentInteraction.sync();
							showSuccess();
						} else if (response.getStatus() == 401) {
							Tools.showDialog(getActivity(),response.getDescription(), "", true,
									"重新登入", null, ClickToLogin, null);
						} else {
							ToastUtils.showToast(getContext(), response.getDescription());
						}
					}
				});
		// The order must match what the task reads: URL, token, code, book id.
		getBookAsyncTask.execute(BratatroApi.API_POST_REDEEM, accessToken, redeemCode, bookID);
	}

	private void showSuccess() {
		RedeemSuccessFragment successFragment = RedeemSuccessFragment.newInstance();
		// On the back stack, so pressing back from the success screen returns to this list.
		getFragmentManager().beginTransaction().add(R.id.frameLayout_fragment, successFragment, "SuccessFragment")
				.addToBackStack("SuccessFragment").commit();
	}
}
