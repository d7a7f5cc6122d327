/*
 * Holds one booked reception as the server returns it: clinic, branch, worker and doctor, date and
 * time, conference links, payment, document sums, services, review, order and medical data. A few
 * derived answers sit on top of these public fields. getPartiallyPaid compares paid amounts with
 * sumDiscount, getDateString builds the display date, isCancelled reads the state code and the
 * cancellation flag, and hasReview checks for a rating. The rest is plain data with no validation,
 * so every field may be null or zero as sent.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

import ru.jalnezo.simedpatientcommon.core.constants.PaymentState;
import java.util.List;

import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;
import ru.jalnezo.simedpatientcommon.utils.DateUtils;

public class ReceptionRecord {

    public int medorgId;
    public String medorgName;
    public int branchId;
    public String branchName;
    public String branchAddress;
    public int workerId;
    public String workerName;
    public int doctorId;
    public String doctorName;
    public int internetRecordType;
    public int internetRecordState;
    public String date;
    public String time;
    /**
     * null or "-" means no time is shown, and getDateString then returns only the date.
     */
    public String timeString;
    /**
     * Boxed, so an absent duration stays null rather than 0.
     */
    public Integer duration;
    public String conferenceUrl;
    public String conferenceUrlDirect;
    public String conferenceType;
    public boolean paymentStatus;
    /** Whether the record may be paid online; null (not sent) counts as allowed. */
    public PaymentState paymentState;
    public boolean remote;
    public String documentName;
    public Integer documentType;
    public Integer documentNumber;
    public Integer docId;
    public Double documentSum;
    public Double documentSumDiscount;
    /**
     * Checked first by getPartiallyPaid; when null, the order's sum is tried instead.
     */
    public Double documentPaySum;
    public Boolean hazMedicalData;
    public Integer medicalDataCount;
    public String internetEntryGUID;
    public Integer recRecId;
    public Integer internetEntryId;
    public double sum;
    /**
     * The amount that paid sums are measured against in getPartiallyPaid.
     */
    public double sumDiscount;
    public List<ServiceContextRow> services;
    public Review review;
    public Order order;
    /**
     * When set, the record counts as cancelled whatever internetRecordState holds.
     */
    public boolean processOfCancellation;
    /** The section of the user's records it came from (waiting, approved, history); not sent by the server. */
    public transient ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType recordType =
            ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType.Invalid;
    public List<ReceptionDocumentEntity> medicalData;


    /**
     * Returns a paid amount only when it is strictly below sumDiscount, so documentPaySum takes
     * precedence over order.orderSum, and otherwise the result is 0. Example: sumDiscount 1000 and
     * documentPaySum 400 give 400. With documentPaySum null and orderSum 1000, the result is 0,
     * because an amount equal to sumDiscount is not below it.
     */
    public double getPartiallyPaid() {
        if (documentPaySum != null && documentPaySum < sumDiscount)
            return documentPaySum;
        else if (order != null && order.orderSum < sumDiscount)
            return order.orderSum;
        else
            return 0;
    }

    /**
     * reformatDate converts the raw date, and the time is appended after a single space. Example:
     * timeString "10:30" gives the reformatted date followed by " 10:30".
     */
    public String getDateString() {
        String dateResult = DateUtils.Companion.reformatDate(date);

        if (timeString == null || timeString.equals("-")) {
            return dateResult;
        } else {
            return dateResult + " " + timeString;
        }
    }

    /**
     * Any state code above 1 counts as cancelled, and codes 0 and 1 do not.
     */
    public boolean isCancelled() {
        return internetRecordState > 1 || processOfCancellation;
    }

    /**
     * A review object without a rating does not count.
     */
    public boolean hasReview() {
        return review != null && review.rating != null;
    }

    /**
     * Omits paymentState and recordType; every other field is listed.
     */
    @Override
    public String toString() {
        return "ReceptionRecord{" +
                "medorgId=" + medorgId +
                ", medorgName='" + medorgName + '\'' +
                ", branchId=" + branchId +
                ", branchName='" + branchName + '\'' +
                ", branchAddress='" + branchAddress + '\'' +
                ", workerId=" + workerId +
                ", workerName='" + workerName + '\'' +
                ", doctorId=" + doctorId +
                ", doctorName='" + doctorName + '\'' +
                ", internetRecordType=" + internetRecordType +
                ", internetRecordState=" + internetRecordState +
                ", date='" + date + '\'' +
                ", time='" + time + '\'' +
                ", timeString='" + timeString + '\'' +
                ", duration=" + duration +
                ", conferenceUrl='" + conferenceUrl + '\'' +
                ", conferenceUrlDirect='" + conferenceUrlDirect + '\'' +
                ", conferenceType='" + conferenceType + '\'' +
                ", paymentStatus=" + paymentStatus +
                ", remote=" + remote +
                ", documentName='" + documentName + '\'' +
                ", documentType=" + documentType +
                ", documentNumber=" + documentNumber +
                ", docId=" + docId +
                ", documentSum=" + documentSum +
                ", documentSumDiscount=" + documentSumDiscount +
                ", documentPaySum=" + documentPaySum +
                ", hazMedicalData=" + hazMedicalData +
                ", medicalDataCount=" + medicalDataCount +
                ", internetEntryGUID='" + internetEntryGUID + '\'' +
                ", recRecId=" + recRecId +
                ", internetEntryId=" + internetEntryId +
                ", sum=" + sum +
                ", sumDiscount=" + sumDiscount +
                ", services=" + services +
                ", review=" + review +
                ", order=" + order +
                ", processOfCancellation=" + processOfCancellation +
                ", medicalData=" + medicalData +
                '}';
    }
}
