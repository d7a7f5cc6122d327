/*
 * Reply that wraps the list of the user's tickets.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models;

import java.util.List;

public class ProblemListResponse {
    /**
     * Вопросы пользователя
     */
    public List<ProblemInfo> models;
}
