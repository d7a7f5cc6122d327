/*
 * Binds a list of reception records into one section of a sectioned RecyclerView: a header row
 * showing the section title, then one card per record. Each card shows the clinic, date and time,
 * doctor or document, price, payment state, rating, a conference button, cancellation labels and a
 * medical-documents marker. Because holders are recycled, onBindItemViewHolder first resets each
 * conditional view and then decides its visibility step by step. Taps are forwarded to an
 * OnRecordItemClickListener, which must be set through setListener before the user can tap, since
 * every handler calls it directly.
 */
package ru.jalnezo.simedpatientcommon.adapters.visitsAdapters.v2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ServiceContextRow;
import ru.jalnezo.simedpatientcommon.controls.sectionedRV.StatelessSection;
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManager;
import ru.jalnezo.simedpatientcommon.core.entities.ReceptionDataModel;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;

/**
 * The two flags passed in at construction decide which listener callback a tap on a card reaches,
 * and which type code a pay tap sends.
 */
public class UserRecordsSection extends StatelessSection {

    /**
     * isHistory is checked before isApproved, so a section with both flags set behaves as history;
     * with both false, its records are treated as waiting.
     */
    private final boolean isHistory;
    private final boolean isApproved;
    private OnRecordItemClickListener listener;

    /**
     * Returns this, so the listener can be attached in the same expression that creates the
     * section.
     */
    public UserRecordsSection setListener(OnRecordItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    String title;
    /**
     * Kept by reference; the positions handed to the listener are indexes into this list, so the
     * caller can look up the same record.
     */
    List<ReceptionRecord> list;
    protected Context mContext;


    /**
     * The two layout resources given to the superclass are inflated for the header row and for
     * each record card.
     */
    public UserRecordsSection(Context context, String title, List<ReceptionRecord> list, boolean isHistory, boolean isApproved) {
        super(R.layout.rv_section_header, R.layout.item_reception_record_v2);

        this.title = title;
        this.list = list;
        this.isHistory = isHistory;
        this.isApproved = isApproved;
        this.mContext = context;
    }


    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

        headerViewHolder.tvTitle.setText(title);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemViewHolder(view);
    }

    public void update(ReceptionRecord reception,
                       boolean isPayment, float amount, String respPayUid) {

        // Only reads the identifiers; nothing is updated here
        for(ReceptionRecord r: this.list) {
            String recordGuid = r.internetEntryGUID;
            String receptionGuid = reception.internetEntryGUID;
        }


    }

    /**
     * Going through Double.toString keeps the decimal digits that were printed rather than the
     * binary expansion, so halves round up as expected: 2.5 with places 0 gives 3.0, and 1234.49
     * gives 1234.0. A negative places value throws IllegalArgumentException.
     */
    public static double round(double value, int places)
    {
        if(places < 0) throw new IllegalArgumentException();

        BigDecimal bigDecimal = new BigDecimal(Double.toString(value));
        bigDecimal = bigDecimal.setScale(places, RoundingMode.HALF_UP);
        return bigDecimal.doubleValue();
    }


    @Override
    public int getContentItemsTotal() {
        return list.size();
    }

    /**
     * Fills one card. Steps run in a fixed order: text fields, price, payment state, rating,
     * conference controls, cancellation state, documents marker, and finally the button frame,
     * which depends on the buttons' visibility after all earlier steps.
     */
    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;

        final ReceptionRecord receptionRecord = list.get(position);

        String clinicName = receptionRecord.branchName;
        String doctorname = receptionRecord.workerName;
        String specialization = receptionRecord.date;
        String time = receptionRecord.time;
        String doctorId = receptionRecord.doctorName;

        // The record's date string and its preformatted timeString are joined into one line; see
        // getDateTimeString.
        String dateTimeString = getDateTimeString(specialization, receptionRecord.timeString);
        int internetRecordState = receptionRecord.internetRecordState;
        boolean paymentStatus = receptionRecord.paymentStatus;
        boolean isOnline = receptionRecord.remote;

        itemHolder.tvClinicName.setText(clinicName);
        itemHolder.tvDate.setText(dateTimeString);

        // With no docId, or with documentType 7, both the worker name and the doctor name are
        // shown. Otherwise the document name takes the doctor slot and the worker line is removed
        // from layout.
        if(receptionRecord.docId == null || receptionRecord.documentType == 7) {
            itemHolder.tvWorkerName.setText(doctorname);
            itemHolder.tvDoctor.setText(receptionRecord.doctorName);
            itemHolder.tvDoctor.setVisibility(View.VISIBLE);
            itemHolder.tvWorkerName.setVisibility(View.VISIBLE);
        }
        else{
            itemHolder.tvDoctor.setText(receptionRecord.documentName);
            itemHolder.tvDoctor.setVisibility(View.VISIBLE);
            itemHolder.tvWorkerName.setVisibility(View.GONE);
        }

        // A zero sumDiscount removes the price block. Otherwise the value is rounded to whole
        // units and printed as a double, so 1499.5 shows as "1500.0".
        if (receptionRecord.sumDiscount == 0) {
            itemHolder.llPrice.setVisibility(View.GONE);
        } else {
            itemHolder.llPrice.setVisibility(View.VISIBLE);


            itemHolder.tvTotalPrice.setText("" + round(receptionRecord.sumDiscount, 0));
        }


        // Both buttons start hidden on each bind, so a recycled holder cannot keep a button shown
        // for a previous record.
        itemHolder.btnActionPay.setVisibility(View.GONE);
        itemHolder.btnAction.setVisibility(View.GONE);


        // Paid branch: the green label is visible only for a positive sum. If a positive
        // documentPaySum is below sumDiscount, the label shows that amount and the pay button
        // reappears so the rest can be paid.
        if (receptionRecord.paymentStatus) {
            if(receptionRecord.sumDiscount > 0)
                itemHolder.tvPayState.setVisibility(View.VISIBLE);
            else
                itemHolder.tvPayState.setVisibility(View.GONE);

            itemHolder.tvPayState.setText("оплачено");
            itemHolder.tvPayState.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
            itemHolder.btnActionPay.setVisibility(View.GONE);
            if((receptionRecord.documentPaySum != null) && (receptionRecord.documentPaySum > 0)) {
                if (receptionRecord.documentPaySum < receptionRecord.sumDiscount) {
                    itemHolder.tvPayState.setText("оплачено " + receptionRecord.documentPaySum + ".");
                    itemHolder.btnActionPay.setVisibility(View.VISIBLE);
                }
            }
            else if(receptionRecord.order != null)
            {
                if((receptionRecord.order.paymentStatus) && (receptionRecord.order.orderSum < receptionRecord.sumDiscount))
                    itemHolder.tvPayState.setText("оплачено " + receptionRecord.order.orderSum + ".");
            }

            // A dated, paid order always hides the pay button, overriding the partial-payment case
            // above.
            if (receptionRecord.order != null
                    && !TextUtils.isEmpty(receptionRecord.order.orderDate)
                    && receptionRecord.order.paymentStatus) {
                itemHolder.btnActionPay.setVisibility(View.GONE);
            }

        } else {  //не оплачено
            // Unpaid branch: the label starts red. A positive documentPaySum below sumDiscount
            // switches it to green with that amount. The pay button appears only for a positive
            // sum; a zero sum hides both the button and the label.
            itemHolder.tvPayState.setVisibility(View.VISIBLE);
            itemHolder.tvPayState.setText("не оплачено");
            itemHolder.tvPayState.setTextColor(mContext.getResources().getColor(R.color.colorRed));

            if ((receptionRecord.documentPaySum != null) && (receptionRecord.documentPaySum > 0)
                    && (receptionRecord.documentPaySum < receptionRecord.sumDiscount)) {
                   itemHolder.tvPayState.setText("оплачено " + receptionRecord.documentPaySum + ".");
                   itemHolder.tvPayState.setTextColor(mContext.getResources().getColor(R.color.colorGreen));
            }

            if (receptionRecord.sumDiscount > 0)
                itemHolder.btnActionPay.setVisibility(View.VISIBLE);
            else {
                itemHolder.btnActionPay.setVisibility(View.GONE);
                itemHolder.tvPayState.setVisibility(View.GONE);
           }
        }

        // The rating bar is display-only.
        itemHolder.rbRating.setEnabled(false);

        // The bar is shown only when a review with a rating exists, whether or not docId is set.
        // intValue drops the fraction, so a rating of 4.7 shows as 4 stars.
        if ((receptionRecord.docId == null) && ((receptionRecord.review == null) || (receptionRecord.review.rating == null)))
            itemHolder.rbRating.setVisibility(View.GONE);
        else if ((receptionRecord.docId != null) && ((receptionRecord.review == null) || (receptionRecord.review.rating == null))) {
            itemHolder.rbRating.setVisibility(View.GONE);
            itemHolder.rbRating.setRating(0);
        } else {
            itemHolder.rbRating.setVisibility(View.VISIBLE);
            itemHolder.rbRating.setRating(receptionRecord.review.rating.intValue());
        }

        // Package name of the conference app, read from string resources so it can vary per build.
        String packageName = mContext.getResources().getString(R.string.conferenceApp);


        // Both install hints start hidden and are shown only by the branch below.
        itemHolder.tvInfoAppNot.setVisibility(View.GONE);
        itemHolder.tvInfoAppNot2.setVisibility(View.GONE);

        // Conference controls need a record that is paid or free, plus a conferenceUrl beginning
        // with "http" in any letter case. When the app's package is found, the action button is
        // shown; otherwise both install hints appear instead.
        if ((receptionRecord.paymentStatus || receptionRecord.sumDiscount == 0) && !TextUtils.isEmpty(receptionRecord.conferenceUrl) && receptionRecord.conferenceUrl.toLowerCase().startsWith("http")) {

            if (appInstalledOrNot(packageName)) {
                itemHolder.btnAction.setVisibility(View.VISIBLE);
                
                DateTimeHelper dateTimeHelper = new DateTimeHelper();
                dateTimeHelper.Parce(receptionRecord.time);
                
                dateTimeHelper.differenceInMinutes(new DateTimeHelper());
            }
            else
            {
                itemHolder.tvInfoAppNot.setVisibility(View.VISIBLE);
                itemHolder.tvInfoAppNot2.setVisibility(View.VISIBLE);
            }
        }

        // position is captured at bind time; the handler re-reads the record and routes the tap by
        // the section flags.
        itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SLogger.d("UserRecordsSect", "Нажат элемент " + position);

                ReceptionRecord receptionRecord = list.get(position);

                if (isHistory)
                    listener.onHistoryViewClick(position);
                else if(isApproved)
                {
                    listener.onApprovedViewClick(position);
                }
                else
                    listener.onWaitingViewClick(position);
            }
        });

        itemHolder.btnActionPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type codes sent with a pay tap: 3 for history, 2 for approved, 1 for waiting.
                int type = isHistory ? 3 : isApproved ? 2 : 1;

                listener.onPayClick(receptionRecord, type);
            }
        });

        itemHolder.btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onConferenceClick(receptionRecord);
            }
        });

        // Both hint views lead to the same download callback.
        itemHolder.tvInfoAppNot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDownloadAppConferenceClick();
            }
        });

        itemHolder.tvInfoAppNot2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDownloadAppConferenceClick();
            }
        });

        //отменена ли запись
        if(internetRecordState == 0
                || internetRecordState == 1) {

            // States 0 and 1 keep the card actionable unless a cancellation is in progress. In
            // that case a cancellation marker is appended to the payment label and both buttons
            // are hidden.
            if (receptionRecord.processOfCancellation) {
                itemHolder.tvPayState.append(" | ОТМЕНА");
                itemHolder.btnAction.setVisibility(View.GONE);
                itemHolder.btnActionPay.setVisibility(View.GONE);
            }
        }
        else
        {
            // Any other state hides both buttons and forces the label visible again, since the
            // zero-sum unpaid path may have hidden it. States 2, 3 and 4 each append their own
            // suffix; other values append nothing.
            itemHolder.btnAction.setVisibility(View.GONE);
            itemHolder.btnActionPay.setVisibility(View.GONE);
            itemHolder.tvPayState.setVisibility(View.VISIBLE);

            if(internetRecordState == 2)
                itemHolder.tvPayState.append(" | ОТКЛОНЕНО КЛИНИКОЙ");
            else if(internetRecordState == 3)
                itemHolder.tvPayState.append(" | ОТМЕНЕНО");
            else if(internetRecordState == 4)
                itemHolder.tvPayState.append(" | ОТМЕНЕНО КЛИНИКОЙ");
        }

        //Наличие медицинских документов
        boolean useDocuments = SettingsManager.getBooleanOption(mContext, receptionRecord.medorgId, SettingsManager.SettingType.UseMedicalRecords.toString(), true);
        // The documents marker needs the record's flag, a positive document count, and the
        // per-organization UseMedicalRecords setting, which defaults to true.
        if(receptionRecord.hazMedicalData && receptionRecord.medicalDataCount > 0 && useDocuments)
            itemHolder.llHasDocuments.setVisibility(View.VISIBLE);
        else
            itemHolder.llHasDocuments.setVisibility(View.GONE);

        // The button frame collapses only when both buttons are gone; this check must stay last,
        // after every step that can change button visibility.
        if((itemHolder.btnAction.getVisibility() == View.GONE) && (itemHolder.btnActionPay.getVisibility() == View.GONE))
            itemHolder.frameButtons.setVisibility(View.GONE);
        else
            itemHolder.frameButtons.setVisibility(View.VISIBLE);
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, and that exception
     * is the only path that yields false.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        boolean app_installed;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Adds cost times count over all rows; a null list gives 0. For example, rows of 300×2 and
     * 150×1 sum to 750.
     */
    private double getTotalServicePrice(List<ServiceContextRow> serviceContextRows) {
        double sum = 0;

        if(serviceContextRows != null)
            for(ServiceContextRow row: serviceContextRows)
            {
                sum += (row.cost * row.count);
            }

        return sum;
    }

    /**
     * The date text is parsed and reformatted by DateTimeHelper as a short dotted date. The time
     * is appended after a space only when it is non-null, so a missing time leaves just the date.
     */
    private String getDateTimeString(String specialization, String time) {

        DateTimeHelper dateTimeHelper = new DateTimeHelper();
        dateTimeHelper.Parce(specialization);

        StringBuilder sb = new StringBuilder();

        sb.append(dateTimeHelper.getShortDottedDate());

        if(time != null)
            sb.append(" ").append(time);

        return sb.toString();
    }


    public ReceptionDataModel GetReceptionAtOriginalId(int originalId) {
        return null;
    }

    /**
     * Positions passed to these callbacks are indexes into this section's list, not adapter-wide
     * positions.
     */
    public interface OnRecordItemClickListener {
        void onWaitingViewClick(int position);

        void onHistoryViewClick(int position);

        void onApprovedViewClick(int position);

        void onPayClick(ReceptionRecord receptionRecord, int type);

        void onConferenceClick(ReceptionRecord receptionRecord);

        void onDownloadAppConferenceClick();
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTitle;

        public HeaderViewHolder(View view) {
            super(view);

            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        }
    }

    /**
     * Looks up every card view once by id, so binding only sets values and visibility.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final TextView tvClinicName;
        private final TextView tvWorkerName;
        private final TextView tvDate;
        private final TextView tvDoctor;
        private final TextView tvPayState;
        private final TextView tvTotalPrice;

        private final TextView tvInfoAppNot;
        private final TextView tvInfoAppNot2;

        private final RatingBar rbRating;
        private final Button btnAction;
        private final Button btnActionPay;
        private final LinearLayout llPrice;
        private final FrameLayout frameButtons;

        private final LinearLayout llHasDocuments;


        public ItemViewHolder(View view) {
            super(view);

            rootView = view;

            tvClinicName = (TextView) view.findViewById(R.id.tv_medorg_name);
            tvWorkerName = (TextView) view.findViewById(R.id.tv_worker);
            tvDate = (TextView) view.findViewById(R.id.tv_datetime);
            tvDoctor = (TextView) view.findViewById(R.id.tv_doctor);
            tvPayState = (TextView) view.findViewById(R.id.tv_payment_status);
            tvTotalPrice = (TextView) view.findViewById(R.id.tv_total_price);
            tvInfoAppNot = (TextView) view.findViewById(R.id.tv_info_app_not);
            tvInfoAppNot2 = (TextView) view.findViewById(R.id.tv_info_app_not2);

            rbRating = (RatingBar) view.findViewById(R.id.ratingbar);

            btnAction = (Button) view.findViewById(R.id.btn_action);
            btnActionPay = (Button) view.findViewById(R.id.btn_action_pay);

            llPrice = (LinearLayout) view.findViewById(R.id.ll_price);

            frameButtons = (FrameLayout) view.findViewById(R.id.buttons);

            llHasDocuments = (LinearLayout) view.findViewById(R.id.ll_has_emr_documents);
        }
    }
}
