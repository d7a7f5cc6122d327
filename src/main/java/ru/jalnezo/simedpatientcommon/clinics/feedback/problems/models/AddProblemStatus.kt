/*
 * Values AddProblemViewModel publishes. Loading opens a createProblem run, and each of the other
 * three ends it.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models

/**
 * Progress of sending a new support ticket: PartialSuccess = the ticket was created but its first
 * message was not added.
 */
enum class AddProblemStatus {
    Loading,
    Success,
    PartialSuccess,
    Error,
}
