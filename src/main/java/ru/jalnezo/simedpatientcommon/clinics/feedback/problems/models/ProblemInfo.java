/*
 * Data model of one feedback question, holding its dialog messages, state and clinic id. It adds
 * two helpers: a cached local-time view of the UTC creation date, and a check for unread messages
 * whose source is 1.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;

public class ProblemInfo {
    /**
     * Marked transient so the cache is kept out of the serialized form; getDate fills it lazily.
     */
    private transient DateTimeHelper _dateTime = null;
    /**
     * Id открытого вопроса
     */
    public long problemId;
    /**
     * Текст создающей сообщение
     */
    public String message;
    /**
     * дата создания вопроса
     */
    public String dateTime;
    /**
     * Id категории
     */
    public int categoryId;
    /**
     * Список сообщений диалога
     */
    public List<MessageDialog> messages;

    public ProblemStateHistory state;
    /**
     * Id клиники, которой задали вопрос
     */
    public int medorgId;

    /**
     * Parses dateTime as UTC and converts it to the default time zone only on the first call.
     * Later calls return the cached helper even if dateTime has changed since.
     */
    public DateTimeHelper getDate(){
        if (_dateTime == null) {
            DateTimeHelper helper = new DateTimeHelper();
            helper.ParceUTC(dateTime);
            helper.SetDefaultTimeZone();
            _dateTime = helper;
        }
        return _dateTime;
    }

    /**
     * Returns true when at least one message is unread and has source 1. For example, [read source
     * 1, unread source 2] gives false, and adding an unread source-1 message gives true. A null
     * message list is replaced by an empty one, so this call can change the model.
     */
    public boolean hasUnread() {
        if (messages == null) {
            messages = new ArrayList<>();
        }
        boolean rtn = true;
        for (MessageDialog md: messages
             ) {
            if (md.readed == false && md.getSource() == 1) rtn = false;
        }
        return  !rtn;
    }
}
