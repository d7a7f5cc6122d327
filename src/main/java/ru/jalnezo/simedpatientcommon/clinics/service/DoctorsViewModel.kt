package ru.jalnezo.simedpatientcommon.clinics.service

/**
 * The doctors (specialties) list of the services screen is the one DoctorViewModel holds.
 */
typealias DoctorsViewModel = DoctorViewModel
