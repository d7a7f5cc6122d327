/*
 * Creates repositories by reflection from their class, with no caching.
 */
package ru.jalnezo.simedpatientcommon.notifications.repository;

/**
 * Makes the message repositories. Each call gives a new instance made with the class's no-argument
 * constructor.
 */
public class MessageRepositoryFactory {

    public static <T> T create(Class<T> repositoryClass) {
        try {
            // A missing or inaccessible no-argument constructor, or one that throws, surfaces as
            // IllegalArgumentException with the original cause attached.
            return repositoryClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + repositoryClass.getName(), e);
        }
    }
}
