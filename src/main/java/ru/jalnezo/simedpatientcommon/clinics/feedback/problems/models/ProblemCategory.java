/*
 * A ticket category. toString gives only the name, so a category shown as text appears as its
 * name.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models;

/**
 * A category of support tickets (feedback_problem_categories).
 */
public class ProblemCategory {
    public int id;
    public String name;

    @Override
    public String toString() {
        return name;
    }
}
