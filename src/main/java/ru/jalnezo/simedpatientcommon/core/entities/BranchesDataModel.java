/*
 * Server reply holding the branch list under the JSON key branches.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import java.util.List;

/**
 * Ответ сервера со списком филиалов.
 */
public class BranchesDataModel {
    public List<BranchDataModel> branches;
}
