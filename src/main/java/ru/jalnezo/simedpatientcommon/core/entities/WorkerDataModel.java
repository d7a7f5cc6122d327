/*
 * Describes a clinic staff member with their linked doctors and photo, and turns the photo text
 * into a Bitmap. The photo is Base64 text, sometimes behind a comma-separated prefix. The two
 * GetLogo methods and GetLogoNotDefault decode it the same way and fall back to the bundled
 * profile drawable when decoding throws. setFreeDay records both the nearest free day and the fact
 * that it was looked up.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Objects;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.entities.reception.WorkerRecordModel;

public class WorkerDataModel {
    public int id;
    public int medorgId;
    public int workerId;

    public boolean workWithAdult;
    public String workWithPediatricianFrom;
    public String workWithPediatricianTo;
    public boolean workWithPediatrician;

    public String surname;
    public String name;
    public String patronimic;
    public String photo;
    public List<DoctorModel> doctors;
    public String description;
    public String specialization;
    public String qualification;
    private String freeDay;
    /** The nearest free day has been asked for (it may be none). */
    public transient boolean freeDayChecked;

    public String workWith;

    public boolean recordPrepaidOnly;
    // запрет отмены записи к работнику из приложения
    public boolean denyRecordCancel;

    // вспомогательные данные
    public List<Integer> branchIDs;
    public String services;

    public WorkerDataModel() {

    }

    public WorkerDataModel(WorkerRecordModel data) {
        // Fills only the name parts, description and photo from the record model. The ids stay 0
        // and the lists stay null, and the log line notes the partial fill.
        SLogger.i("WorkerDM", "! ! ! Используется конструктор WorkerDataModel с неполным заполнением данных о враче");

        name = data.name;
        surname = data.surname;
        patronimic = data.patronymic;
        description = data.description;
        photo = data.photo;
    }

    public String GetFIO() {
        return surname + " " + name + " " + patronimic;
    }

    /**
     * Фамилия с инициалами, например "Иванов И. П."; пустые части пропускаются.
     */
    public String getInitials() {
        StringBuilder sb = new StringBuilder();
        if (surname != null && !surname.trim().isEmpty())
            sb.append(surname.trim());
        for (String part : new String[] { name, patronimic }) {
            if (part == null || part.trim().isEmpty())
                continue;
            // A space is added only after earlier text, so with no surname the result starts with
            // an initial, as in "И. П.".
            if (sb.length() > 0)
                sb.append(' ');
            // charAt(0) is taken after trim, so a leading space in a name does not become the
            // initial.
            sb.append(part.trim().charAt(0)).append('.');
        }
        return sb.toString();
    }

    /**
     * Gives each name a leading space and a trailing semicolon: doctors A and B give " A; B;". A
     * null list and an empty list both give "".
     */
    public String GetDoctors() {
        if (doctors == null) return "";

        String res = "";
        for (DoctorModel doctor : doctors)
            res += " " + doctor.name + ";";

        return res;
    }

    public Bitmap GetLogoNotDefault(Context ctx, boolean bigPhoto) {
        // Unlike GetLogo, a missing photo gives null here rather than the default drawable.
        if (photo == null || photo.isEmpty()) return null;

        // the photo may come as a data URI: keep only the Base64 part
        String logoStr = photo;
        // Only the text between the first and second comma is decoded.
        if (photo.contains(","))
            logoStr = photo.split(",")[1];
        Bitmap b;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which is caught
            // below. Bytes that decode but are not an image make decodeStream return null instead
            // of throwing.
            byte[] byteArray = Base64.decode(logoStr, Base64.DEFAULT);
            System.gc();

            BitmapFactory.Options bfo = new BitmapFactory.Options();
            // inSampleSize 4 decodes at a quarter of the width and height, so a 400x400 photo
            // becomes 100x100 and uses a sixteenth of the memory. A value of 1 keeps full size.
            if (bigPhoto) bfo.inSampleSize = 1;
            else bfo.inSampleSize = 4;

            b = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray), null, bfo);
        } catch (Exception ex) {
            ex.printStackTrace();
            b = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.profile);
        }

        return b;
    }

    public Bitmap GetLogo(Context ctx, boolean bigPhoto) {
        // Decodes this worker's photo the same way as the static overload. A missing photo gives
        // the default drawable, and a failure is logged instead of having its stack trace printed.
        if (photo == null || photo.isEmpty()) return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.profile);

        String logoStr = photo;
        if (photo.contains(","))
            logoStr = photo.split(",")[1];
        Bitmap b;
        try {
            byte[] byteArray = Base64.decode(logoStr, Base64.DEFAULT);
            System.gc();

            BitmapFactory.Options bfo = new BitmapFactory.Options();
            if (bigPhoto) bfo.inSampleSize = 1;
            else bfo.inSampleSize = 4;

            b = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray), null, bfo);
        } catch (Exception ex) {
            Log.e("WorkerDataModel", "Не удалось отобразить лого врача");

            b = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.profile);
        }

        return b;
    }

    public static Bitmap GetLogo(Context ctx, boolean bigPhoto, String photo) {
        // Lets callers decode any photo string without a WorkerDataModel. It behaves like the
        // instance overload, except that a failure prints the stack trace.
        if (photo == null || photo.isEmpty()) return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.profile);

        String logoStr = photo;
        if (photo.contains(","))
            logoStr = photo.split(",")[1];
        Bitmap b;
        try {
            byte[] byteArray = Base64.decode(logoStr, Base64.DEFAULT);
            System.gc();

            BitmapFactory.Options bfo = new BitmapFactory.Options();
            if (bigPhoto) bfo.inSampleSize = 1;
            else bfo.inSampleSize = 4;

            b = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray), null, bfo);
        } catch (Exception ex) {
            ex.printStackTrace();
            b = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.profile);
        }

        return b;
    }

    public String getFreeDay() {
        return freeDay;
    }

    public void setFreeDay(String freeDay) {
        // Sets freeDayChecked even for a null day. So null with the flag set means the lookup ran
        // and found nothing, while null without the flag means it has not run.
        this.freeDay = freeDay;
        freeDayChecked = true;
    }

    /**
     * This is a non-static inner class, so each instance holds a reference to an enclosing
     * WorkerDataModel and cannot be created without one.
     */
    public class WorkerListModel {
        public List<WorkerDataModel> workers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WorkerDataModel that = (WorkerDataModel) o;
        // True only when none of the listed fields differ. doctors, branchIDs, services, freeDay
        // and the work-with settings are not compared.
        return id != that.id || medorgId != that.medorgId || workerId != that.workerId || denyRecordCancel != that.denyRecordCancel || !Objects.equals(surname, that.surname) || !Objects.equals(name, that.name) || !Objects.equals(patronimic, that.patronimic) || !Objects.equals(photo, that.photo) || !Objects.equals(description, that.description) || !Objects.equals(specialization, that.specialization) || !Objects.equals(qualification, that.qualification) ? false : true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, medorgId, workerId, surname, name, patronimic, photo, doctors, description, specialization, qualification);
    }

    @Override
    public String toString() {
        return "WorkerDataModel{" +
                "id=" + id +
                ", medorgId=" + medorgId +
                ", workerId=" + workerId +
                ", surname='" + surname + '\'' +
                ", name='" + name + '\'' +
                ", patronimic='" + patronimic + '\'' +
                ", doctors=" + getStringDoctor(doctors) + "\'" +
                ", branchIDs=" + branchIDs +
                '}';
    }

    public String getStringDoctor(List<DoctorModel> docts) {
        // Writes each doctor as id, a space and the name, with no separator between entries:
        // doctors 1 A and 2 B give "[1 A2 B]". A null list gives the text "null".
        if (docts == null) return "null";
        String res = "[";
        for (DoctorModel doct : docts) {
            res += doct.id + " " + doct.name;
        }
        return res + "]";
    }
}
