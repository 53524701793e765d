package com.obvotix.updater;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import uk.co.senab.photoview.PhotoViewAttacher;

public class FragmentManual extends Fragment implements View.OnClickListener {
    private static final String TAG = "FragmentManual";
    private static final String STATE_CURRENT_PAGE_INDEX = "current_page_index";
    private ParcelFileDescriptor mFileDescriptor;
    private PdfRenderer mPdfRenderer;
    private PdfRenderer.Page mCurrentPage;

    private ImageView mImageView;
    private ImageView mButtonPrevious;
    private ImageView mButtonNext;
    private int mPageIndex;
    private Context mContext;
    private View rootView;

    private PhotoViewAttacher mAttacher;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This reruns the resume logic when the fragment becomes visible while already resumed.
        // While it is hidden, onResume returns right after super.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    @Override
    public void onAttach(Context context) {
        mContext = context;
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!getUserVisibleHint()) {
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        rootView = inflater.inflate(R.layout.fragment_manual, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        mImageView = view.findViewById(R.id.image);
        mButtonPrevious = view.findViewById(R.id.previous);
        mButtonNext = view.findViewById(R.id.next);

        // Bind events.
        mButtonPrevious.setOnClickListener(this);
        mButtonNext.setOnClickListener(this);

        // Show the first page by default.
        mPageIndex = 0;
        // If there is a savedInstanceState (screen orientations, etc.), we restore the page index.
        if (null != savedInstanceState) {
            mPageIndex = savedInstanceState.getInt(STATE_CURRENT_PAGE_INDEX, 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Off until this start shows a page (updateUi); an ImageView ignores android:enabled in a
        // layout.
        mButtonPrevious.setEnabled(false);
        mButtonNext.setEnabled(false);
        try {
            // The renderer lives from onStart to onStop and is rebuilt on every start. Each start
            // shows mPageIndex, the page last shown.
            openRenderer(getActivity());
            showPage(mPageIndex);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Error! " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStop() {
        try {
            closeRenderer();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != mCurrentPage) {
            // Nothing is saved until a page has been shown, and restoring then falls back to page
            // 0.
            outState.putInt(STATE_CURRENT_PAGE_INDEX, mCurrentPage.getIndex());
        }
    }

    /**
     * Sets up a {@link PdfRenderer} and related resources.
     */
    private void openRenderer(Context context) throws IOException {
        // Replace spaces to prevent problems with finding files
        String nameFix = Build.MODEL.replace(" ", "");
        // Get system language
        String strLang = Locale.getDefault().getLanguage();
        // Files are tried in order as <model>_<language>.pdf, <model>_en.pdf and <model>.pdf, with
        // spaces removed from the model name. If none exists the last path is still opened.
        // ParcelFileDescriptor.open then throws FileNotFoundException, which onStart shows in a
        // toast.
        String manualFN = Environment.getExternalStorageDirectory().getPath() + "/mls/manual/" + nameFix + "_" + strLang + ".pdf";
        File file = new File(manualFN);
        if (!file.exists()) {
            Log.i(TAG, "Cannot find manual for locale '" + strLang + "', retrying with 'en' locale");
            manualFN = Environment.getExternalStorageDirectory().getPath() + "/mls/manual/" + nameFix + "_en.pdf";
            file = new File(manualFN);
            if (!file.exists()) {
                Log.i(TAG, "Cannot find manual for locale 'en', retrying without locale");
                manualFN = Environment.getExternalStorageDirectory().getPath() + "/mls/manual/" + nameFix + ".pdf";
                file = new File(manualFN);
                if (!file.exists())
                    Log.e(TAG, "Cannot find any manual for this device");
            }
        }

        mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // This is the PdfRenderer we use to render the PDF.

        if (mFileDescriptor != null) {
            mPdfRenderer = new PdfRenderer(mFileDescriptor);
        }
    }

    /**
     * Closes the {@link PdfRenderer} and related resources.
     *
     * @throws IOException When the PDF file cannot be closed.
     */
    private void closeRenderer() throws IOException {
        // Order matters here, because PdfRenderer refuses to close while a page is open, and the
        // descriptor it reads from goes last. Each close is caught on its own, so one failure does
        // not skip the rest. That includes a renderer or descriptor left null when the open
        // failed.
        if (null != mCurrentPage) {
            try {
                mCurrentPage.close();
            } catch (Exception e) {
                Log.e(TAG, "Error:" + e);
            }
        }
        try {
            mPdfRenderer.close();
        } catch (Exception e) {
            Log.e(TAG, "Error:" + e);
        }
        try {
            mFileDescriptor.close();
        } catch (Exception e) {
            Log.e(TAG, "Error:" + e);
        }
    }

    /**
     * Shows the specified page of PDF to the screen.
     *
     * @param index The page index.
     */
    private void showPage(int index) {
        // Only the upper bound is checked. On page 0 updateUi disables the previous button, so
        // onClick never asks for page -1.
        if (mPdfRenderer.getPageCount() <= index) {
            return;
        }
        // Close the current page before opening another one.
        if (null != mCurrentPage) {
            // PdfRenderer allows one open page at a time, and openPage throws while another is
            // open.
            try {
                mCurrentPage.close();
            } catch (Exception e) {
                Log.e(TAG, "Error:" + e.toString());
            }
        }
        // Use `openPage` to open a specific page in PDF.
        mCurrentPage = mPdfRenderer.openPage(index);
        mPageIndex = index;

        // Important: the destination bitmap must be ARGB (not RGB).
        Bitmap bitmap = Bitmap.createBitmap(getResources().getDisplayMetrics().densityDpi *
                mCurrentPage.getWidth() / DisplayMetrics.DENSITY_DEFAULT,
                getResources().getDisplayMetrics().densityDpi * mCurrentPage.getHeight() / DisplayMetrics.DENSITY_DEFAULT, Bitmap.Config.ARGB_8888);

        // Here, we render the page onto the Bitmap.
        // To render a portion of the page, use the second and third parameter. Pass nulls to get
        // the default result.
        // Pass either RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT for the last parameter.
        mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        // Display the page
        mImageView.setImageBitmap(bitmap);
        // The bitmap above takes a point as a density-independent pixel: at 480 dpi a 612-point
        // wide page becomes 1836 px.
        mAttacher = new PhotoViewAttacher(mImageView);

        updateUi();
    }

    private void updateUi() {
        int index = mCurrentPage.getIndex();
        int pageCount = mPdfRenderer.getPageCount();
        mButtonPrevious.setEnabled(0 != index);
        mButtonNext.setEnabled(index + 1 < pageCount);
    }

    /**
     * Gets the number of pages in the PDF.
     *
     * @return The number of pages.
     */
    public int getPageCount() {
        return mPdfRenderer.getPageCount();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.previous: {
                // Move to the previous page
                showPage(mCurrentPage.getIndex() - 1);
                break;
            }
            case R.id.next: {
                // Move to the next page
                showPage(mCurrentPage.getIndex() + 1);
                break;
            }
        }
    }
}
