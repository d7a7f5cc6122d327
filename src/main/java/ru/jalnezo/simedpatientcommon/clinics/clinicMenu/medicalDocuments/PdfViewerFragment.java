/*
 * Shows a PDF document in a fragment and lets the user save a copy to the public Downloads folder
 * and open it in another app. The fragment picks an activity-scoped view model from its
 * "showUserContract" argument, but the screen is driven by the static savingFileState LiveData on
 * IFileViewModel, which carries the state, the local file and its file name. The observer loads
 * that file into the PDFView once and toggles the progress bar. The save button reads the same
 * file into bytes and writes them through FileHelper, by a different route before and after
 * Android 10. It then offers the saved copy through an app chooser. On detach, only a
 * DocumentViewModel is reset.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;

import java.io.File;
import java.io.IOException;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment;
import ru.jalnezo.simedpatientcommon.core.entities.SavingFileState;
import ru.jalnezo.simedpatientcommon.core.helpers.FileHelper;
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel;

/**
 * Hosts the viewer and the save button; layout and lifecycle hooks come from BaseFragment, which
 * calls getLayoutId, initUI and initData.
 */
public class PdfViewerFragment extends BaseFragment implements View.OnClickListener {

    private static final int REQUEST_PERMISSIONS = 200;
    private PDFView mPdfViewer;
    private Button mButtonSave;
    private ProgressBar mPb;
    private IFileViewModel mViewModel;
    /**
     * Set on the first LOADED or FINISHED state so the document is handed to PDFView only once,
     * even if the state is posted again later.
     */
    private boolean pdfViewerIsLoad;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pdf_viewer;
    }

    /**
     * Looks up the views and routes save-button clicks to onClick in this class.
     */
    @Override
    protected void initUI(View view) {
        mPdfViewer = view.findViewById(R.id.pdfView);
        mButtonSave = view.findViewById(R.id.btn_save);
        mButtonSave.setOnClickListener(this);
        mPb = view.findViewById(R.id.pb);
    }

    @Override
    protected void initData(View view) {
        // With no arguments, or with the flag false, the fragment falls back to EMRViewModel.
        if (getArguments() != null && getArguments().getBoolean("showUserContract")) {
            // Scoped to the activity, so the instance is shared with other fragments of the same
            // activity and outlives this fragment.
            mViewModel = new ViewModelProvider(getActivity()).get(DocumentViewModel.class);
        } else {
            mViewModel = new ViewModelProvider(getActivity()).get(EMRViewModel.class);
        }
        // Observes the static shared LiveData rather than a field of mViewModel, with the fragment
        // as lifecycle owner, so updates stop once the fragment is destroyed.
        IFileViewModel.savingFileState.observe(this, new Observer<SavingFileState>() {
            @Override
            public void onChanged(SavingFileState savingFileState) {
                // LOADED and FINISHED both mean the file can be shown; the spinner is hidden in
                // either case, and for UNAVAILABLE without showing anything.
                if (savingFileState.state == SavingFileState.FileState.LOADED || savingFileState.state == SavingFileState.FileState.FINISHED) {
                    if (!pdfViewerIsLoad) {
                        pdfViewerIsLoad = true;
                        mPdfViewer.fromFile(savingFileState.file)
                                .enableSwipe(true) // allows to block changing pages using swipe
                                .swipeHorizontal(false)
                                .enableDoubletap(true)
                                .defaultPage(0)
                                .enableAnnotationRendering(true) // render annotations (such as comments, colors or forms)
                                .password(null)
                                .scrollHandle(null)
                                .enableAntialiasing(true) // improve rendering a little bit on low-res screens
                                // spacing between pages in dp. To define spacing color, set view background
                                .spacing(2)
                                .onRender(new OnRenderListener() {
                                    @Override
                                    public void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight) {
                                        // Called after the first pages are drawn; fitting to width
                                        // here uses the real view size that is known by then.
                                        mPdfViewer.setEnabled(true);
                                        mPdfViewer.fitToWidth(); // optional
                                        mPdfViewer.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.light_gray));
                                    }
                                })
                                .load();
                    }
                    mPb.setVisibility(View.GONE);
                } else if (savingFileState.state == SavingFileState.FileState.UNAVAILABLE) {
                    mPb.setVisibility(View.GONE);
                } else {
                    // Any other state, such as loading still under way, keeps the spinner visible.
                    mPb.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Both branches copy the current file from savingFileState into Downloads under its fileName,
     * then offer the copy in a chooser; the progress bar follows the listener's pre and post
     * callbacks.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_save) {
            String mimeType = "application/pdf";
            // From Android 10 the helper writes through the content resolver and yields a content
            // Uri, so no storage permission check is made here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    FileHelper.saveBytesInDownloadFolder(v.getContext(), FileHelper.readContentIntoByteArray(IFileViewModel.savingFileState.getValue().file), mimeType, IFileViewModel.savingFileState.getValue().fileName, new OnSimpleProcessingChangesListener<Uri>() {
                        @Override
                        public void onPreExecute() {
                            super.onPreExecute();
                            mPb.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onPostExecute(Uri result) {
                            super.onPostExecute(result);
                            mPb.setVisibility(View.GONE);
                            // A null result means nothing was saved: the spinner is hidden and no
                            // message or chooser follows.
                            if (result != null) {
                                Toast.makeText(getContext(), "Файл сохранён в папку \"Загрузки\"", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(result, mimeType);
                                // The receiving app gets read access only to this Uri, and
                                // NO_HISTORY keeps its activity out of the back stack once the
                                // user leaves it.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                mPb.setVisibility(View.GONE);
                                Intent chooser = Intent.createChooser(intent, "Open File");
                                try {
                                    // The chooser lists every app that can handle the PDF type; if
                                    // none can, the exception is caught and a toast is shown
                                    // instead.
                                    startActivity(chooser);
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(getContext(), "Не установлено приложение для просмотра PDF файлов", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                } catch (IOException e) {
                    // A read or write failure is only logged; the user sees no message.
                    e.printStackTrace();
                }
            } else {
                // Before Android 10, writing to the public Downloads folder needs storage
                // permission; if the check returns false, this click does nothing more.
                if (FileHelper.checkPermissions(requireActivity())) {
                try {
                    // The listener gets back the written File, which is turned into a content Uri
                    // below rather than passed on as is.
                    FileHelper.writeFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FileHelper.readContentIntoByteArray(IFileViewModel.savingFileState.getValue().file), IFileViewModel.savingFileState.getValue().fileName, new OnSimpleProcessingChangesListener<File>() {
                        @Override
                        public void onPreExecute() {
                            super.onPreExecute();
                            mPb.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onPostExecute(File result) {
                            super.onPostExecute(result);
                            mPb.setVisibility(View.GONE);
                            if (result != null) {
                                Toast.makeText(getContext(), "Файл сохранён в папку \"Загрузки\"", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // A file: Uri may not leave the app (from Android 7); the viewer gets a content: Uri
                                intent.setDataAndType(FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".fileprovider", result), mimeType);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                mPb.setVisibility(View.GONE);
                                Intent chooser = Intent.createChooser(intent, "Open File");
                                try {
                                    startActivity(chooser);
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(getContext(), "Не установлено приложение для просмотра PDF файлов", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                }
            }
        }
    }

    /**
     * Resetting clears the shared document view model for the next contract screen; EMRViewModel
     * state is kept.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (mViewModel instanceof DocumentViewModel)
            ((DocumentViewModel) mViewModel).reset();
    }

    /**
     * Stores the flag under the same key that initData reads, so the two strings must stay equal.
     */
    public static PdfViewerFragment newInstance(boolean showUserContract) {
        PdfViewerFragment fragment = new PdfViewerFragment();
        Bundle args = new Bundle();
        args.putBoolean("showUserContract", showUserContract);
        fragment.setArguments(args);
        return fragment;
    }
}
