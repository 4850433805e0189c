/*
 * Passes business contact rows to CrmPipelineBoard.oneCardPerPerson and returns its result,
 * supplying accessors for each row's phone, CRM unique id, lead status and lead flag.
 */
package com.example.data.dao

import com.example.data.model.BusinessContactEntity
import com.example.util.CrmPipelineBoard

internal fun oneRowPerPerson(
    rows: List<BusinessContactEntity>,
): List<BusinessContactEntity> =
    CrmPipelineBoard.oneCardPerPerson(
        contacts = rows,
        phoneOf = { it.phone },
        idOf = { it.crmUniqueId },
        leadStatusOf = { it.leadStatus },
        isLeadOf = { it.isLead },
    )
