/*
 * Shows one store book and lets the user preview, buy, download or read it. onCreate takes the
 * book from the shared MooDataManager.transBookItem or from the serialized "book" argument.
 * onCreateView fills the views and starts loadDetail, whose background request updates the same
 * MooBookItem and redraws it. A button tap puts the book back into transBookItem and then opens
 * payment, runs downloadPreview, or asks the host activity, which must implement
 * InteractionListener, to read or download it. The preview path downloads the file and then
 * unpacks it before it calls the host.
 */
package com.bratatro.mooreader.Fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bratatro.mooreader.AsyncDelegate.mooAsyncResponseUnzip;
import com.bratatro.mooreader.AsyncTasks.mooAsyncTaskUnzip;
import com.bratatro.mooreader.Classes.BratatroApi;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooBookV2;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Controller.FragmentController;
import com.bratatro.mooreader.CustomViews.FunkyImageView;
import com.bratatro.mooreader.Managers.AnalyticsManager;
import com.bratatro.mooreader.Managers.MooDataManager;
import com.bratatro.mooreader.Managers.MooLibraryManager;
import com.bratatro.mooreader.R;
import com.bratatro.mooreader.Utils.ToastUtils;
import com.bratatro.mooreader.Utils.Tools;

import org.json.JSONObject;

import java.io.File;

/**
 * A book's page: cover, title, author, publisher, price and description (completed from the
 * book's detail), with preview, buy, and download or read once the user owns the book.
 * The book comes in MooDataManager.transBookItem, or as the MooBookV2 argument "book".
 */
public class BookIntroFragment extends Fragment implements View.OnClickListener {

    /**
     * NewBook: a store book, opened from a store, search or redeem list.
     */
    public enum State {
        NewBook
    }

    /**
     * What the host does with MooDataManager.transBookItem: open the unpacked preview in the
     * reader, download the owned book, or read it.
     */
    public enum Action {
        Preview, Download, Read
    }

    /**
     * Implemented by the host activity; onAttach rejects any context that does not implement it.
     */
    public interface InteractionListener {
        void bookIntroInteraction(Action action);
    }

    private State state;
    /**
     * The book shown and acted on; when neither transBookItem nor the argument supplies one it
     * stays null, the views stay empty and clicks are ignored.
     */
    private MooBookItem book;
    private InteractionListener mListener;
    private AnalyticsManager analyticsManager;

    private FunkyImageView mCoverView;
    private TextView mTitleView;
    private TextView mAuthorView;
    private TextView mPublisherView;
    private TextView mPriceView;
    private TextView mDescriptionView;
    private Button mPreviewButton;
    private Button mBuyButton;
    private Button mReadButton;

    public static BookIntroFragment newInstance(State state) {
        BookIntroFragment fragment = new BookIntroFragment();
        // Kept in a field: the caller replaces the arguments after this.
        fragment.state = state;
        return fragment;
    }

    public BookIntroFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InteractionListener) {
            mListener = (InteractionListener) context;
        } else {
            // Fails at attach time, so later callbacks can use mListener without checking the
            // host's type.
            throw new RuntimeException(context.toString() + " must implement InteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the preview's unzip callback, if it ends after detaching, can tell and
        // return early.
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument is optional: a fragment made by newInstance has none unless the caller sets
        // one.
        MooBookV2 bookV2 = getArguments() == null ? null : (MooBookV2) getArguments().getSerializable("book");
        book = MooDataManager.transBookItem;
        // The argument wins only when it names a different book than transBookItem; for the same
        // id the shared item is kept, so its download state and prices carry over. E.g.
        // transBookItem with id A and an argument with id B builds a new item from B.
        if (bookV2 != null && (book == null || !bookV2.id.equals(book.BookID))) {
            book = new MooBookItem(bookV2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_intro, container, false);

        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) view.findViewById(R.id.toolbar_book_intro);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        mCoverView = (FunkyImageView) view.findViewById(R.id.imageView_book_intro_cover);
        mTitleView = (TextView) view.findViewById(R.id.textView_book_intro_title);
        mAuthorView = (TextView) view.findViewById(R.id.textView_book_intro_author);
        mPublisherView = (TextView) view.findViewById(R.id.textView_book_intro_publisher);
        mPriceView = (TextView) view.findViewById(R.id.textView_book_intro_price);
        mDescriptionView = (TextView) view.findViewById(R.id.textView_book_intro_description);
        mPreviewButton = (Button) view.findViewById(R.id.button_book_intro_preview);
        mBuyButton = (Button) view.findViewById(R.id.button_book_intro_buy);
        mReadButton = (Button) view.findViewById(R.id.button_book_intro_read);
        mPreviewButton.setOnClickListener(this);
        mBuyButton.setOnClickListener(this);
        mReadButton.setOnClickListener(this);

        if (book != null) {
            // The cover is cached in the files folder at CoverFile; when it is missing, the
            // default cover shows while loadImageFromUrl fetches the image into that same path, so
            // a later visit loads it from disk.
            File cover = new File(getContext().getFilesDir(), book.CoverFile);
            if (cover.exists()) {
                mCoverView.loadImage(cover.getAbsolutePath());
            } else {
                mCoverView.setImageResource(R.drawable.default_cover);
                mCoverView.loadImageFromUrl(book.BookCoverURL, cover.getAbsolutePath());
            }
            showBook();
            // showBook first draws what the item already has, and loadDetail redraws it when the
            // detail arrives.
            loadDetail();
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (book != null) {
            // Analytics is keyed by the book id and built again each time the fragment starts.
            analyticsManager = new AnalyticsManager.Builder(getContext(), AnalyticsManager.ScreenName.book).setScreenId(book.BookID).build();
        }
    }

    /**
     * The download of this book was cancelled elsewhere.
     */
    public void cancelDownloadingBook() {
        if (book != null) {
            // Clearing the flag lets the read button be tapped again, and showBook sets its label
            // back.
            book.isDownloading = false;
            book.DownloadProgress = 0;
            showBook();
        }
    }

    @Override
    public void onClick(View v) {
        if (book == null)
            return;
        // The host and the payment screen read the book from this shared field, so it is set
        // before any branch runs.
        MooDataManager.transBookItem = book;
        if (v == mPreviewButton) {
            analyticsManager.setEvent(AnalyticsManager.Action.preview, book.BookID);
            downloadPreview();
        } else if (v == mBuyButton) {
            FragmentController.showPaymentFragment(getFragmentManager(), book);
        } else if (v == mReadButton && !book.isDownloading) {
            mListener.bookIntroInteraction(isDownloaded() ? Action.Read : Action.Download);
        }
    }

    private boolean isOwned() {
        // Ownership comes from the library manager's list of the user's book ids.
        return MooLibraryManager.bookIDList.contains(book.BookID);
    }

    private boolean isDownloaded() {
        // Downloaded means the EPUB file named by the library manager exists under the files
        // folder.
        return new File(getContext().getFilesDir(), MooLibraryManager.getInstance().getEpubFileName(book.BookID)).exists();
    }

    private void showBook() {
        // showBook can be reached from cancelDownloadingBook when no views are bound, so it
        // returns until onCreateView has run.
        if (mTitleView == null)
            return;
        mTitleView.setText(book.BookTitle);
        mAuthorView.setText(book.BookAuthor);
        mPublisherView.setText(book.BookPublisher);
        // A price of 0 or below shows an empty line; e.g. a ShowPrice of 120 is printed as the
        // number followed by the unit.
        mPriceView.setText(book.ShowPrice > 0 ? String.format("%s 犢幣", book.ShowPrice) : "");
        mDescriptionView.setText(book.BookStory);

        boolean owned = isOwned();
        // Buy and read are never shown together: an owned book shows read and any other book shows
        // buy.
        mBuyButton.setVisibility(owned ? View.GONE : View.VISIBLE);
        mReadButton.setVisibility(owned ? View.VISIBLE : View.GONE);
        if (owned) {
            // Checked in order: downloading first, then downloaded, otherwise the download label.
            mReadButton.setText(book.isDownloading ? "下載中..." : isDownloaded() ? "閱讀" : "下載");
        }
    }

    /**
     * Completes the book from its detail: description, ISBN, date, list price (type 02) and the
     * selling price (type 04), which is shown and paid.
     */
    private void loadDetail() {
        // The request is tied to the item captured here, so a late reply for an earlier book
        // updates that item but redraws only while it is still the one shown.
        final MooBookItem target = book;
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                try {
                    JSONObject json = new JSONObject(Tools.get(String.format(BratatroApi.API_GET_BOOK, target.BookID)));
                    // Only a body whose JSON status is 200 counts; any other status, an unparsable
                    // body or a network error gives null and leaves the book unchanged.
                    return json.optInt("status") == 200 ? json : null;
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject detail) {
                if (detail == null)
                    return;
                // Title, author, publisher and date keep their current values when the detail
                // lacks them, while ISBN, description and both prices are overwritten with empty
                // text or 0 when missing.
                target.BookTitle = detail.optString("title", target.BookTitle);
                target.BookAuthor = detail.optString("author", target.BookAuthor);
                target.BookPublisher = detail.optString("publisher", target.BookPublisher);
                target.BookPublishedAt = detail.optString("publication_date", target.BookPublishedAt);
                target.BookISBN = detail.optString("isbn");
                target.BookStory = detail.optString("description");
                target.BookPrice02 = detail.optInt("price_type_02");
                target.BookPrice04 = detail.optInt("price_type_04");
                // The shown price is the type 04 price, so a detail without it hides the price
                // line.
                target.ShowPrice = target.BookPrice04;
                JSONObject covers = detail.optJSONObject("covers");
                // The detail's cover URL is used only when the item had none, and getView is
                // checked because the view may be gone by the time the reply arrives.
                if (covers != null && (target.BookCoverURL == null || target.BookCoverURL.equals(""))) {
                    target.BookCoverURL = covers.optString("medium");
                    if (getView() != null)
                        mCoverView.loadImageFromUrl(target.BookCoverURL, new File(getContext().getFilesDir(), target.CoverFile).getAbsolutePath());
                }
                if (getView() != null && target == book)
                    showBook();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads the plain preview EPUB to preview/epub/<id>.epub, unpacks it to
     * preview/book/<id>, then hands it to the host to open.
     */
    private void downloadPreview() {
        // The preview is a separate item, so the book in transBookItem is not marked as a preview;
        // it shares the book's id and cover but points at the preview folders.
        final MooBookItem preview = new MooBookItem();
        preview.BookID = book.BookID;
        preview.BookTitle = book.BookTitle;
        preview.BookAuthor = book.BookAuthor;
        preview.BookPublisher = book.BookPublisher;
        preview.CoverFile = book.CoverFile;
        preview.isPreviewBook = true;
        preview.EpubFile = String.format("%s/%s.epub", MooDefine.PREVIEW_EPUB_PATH, preview.BookID);
        preview.BookFile = String.format("%s/%s", MooDefine.PREVIEW_BOOK_PATH, preview.BookID);
        final File epub = new File(getContext().getFilesDir(), preview.EpubFile);
        // The application context is handed to the unzip task so that task does not hold the
        // fragment's host.
        final Context context = getContext().getApplicationContext();
        // Disabled until downloading and unpacking end, so a second tap can't start another
        // preview.
        mPreviewButton.setEnabled(false);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // Tools.download's result is returned as it is; an exception deletes any
                    // partial file and counts as a failure.
                    return Tools.download(String.format(BratatroApi.API_GET_PREVIEW_EPUB, preview.BookID), epub);
                } catch (Exception e) {
                    epub.delete();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (!success) {
                    previewFailed();
                    return;
                }
                new mooAsyncTaskUnzip(new mooAsyncResponseUnzip() {
                    @Override
                    public void onTaskComplete(Boolean result) {
                        // The fragment may be detached when unpacking ends; in that case nothing
                        // is touched.
                        if (mListener == null)
                            return;
                        // The unzip task was given this button as its progress text view, so the
                        // label is set back here when it ends.
                        mPreviewButton.setText("試讀");
                        if (result) {
                            mPreviewButton.setEnabled(true);
                            // transBookItem is replaced by the preview item only on success, for
                            // the host to open.
                            MooDataManager.transBookItem = preview;
                            mListener.bookIntroInteraction(Action.Preview);
                        } else {
                            previewFailed();
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context, preview, mPreviewButton);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Enables the button again so the user can retry.
     */
    private void previewFailed() {
        mPreviewButton.setEnabled(true);
        ToastUtils.showToast(getContext(), "試讀本下載失敗，請稍候再試");
    }
}
