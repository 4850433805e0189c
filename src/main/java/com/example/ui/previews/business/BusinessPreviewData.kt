/*
 * Supplies fixed in-memory sample records for the sales pipeline, field operations, enquiries,
 * networking, staff eSIM monitoring, open service requests and parental monitoring screens. Each
 * set is exposed as a read-only list, map or JSON string on one Kotlin object. Every timestamp is
 * FIXED_NOW minus a multiple of MINUTE, HOUR or DAY, so relative ages come out the same on every
 * run and don't drift with the device clock. Records refer to one another only through matching
 * strings, such as staffUid, phone and child id. All values are built once, on first access to the
 * object, and are never mutated, so readers may use them in any order.
 */
package com.example.ui.previews.business

import com.example.data.model.BusinessContactEntity
import com.example.data.model.ChildLocation
import com.example.data.model.EnquiryEntity
import com.example.data.model.FamilyWhatsAppCallLog
import com.example.data.model.NetworkingContactEntity
import com.example.data.model.ParentalMember
import com.example.data.model.StaffCallLogEntity
import com.example.data.model.StaffDeviceEntity
import com.example.ui.screens.MarketplaceRequestItem

import org.json.JSONArray
import org.json.JSONObject

/**
 * Fixed sample data for the business and parental feature previews.
 */
object BusinessPreviewData {

    /** Fixed epoch-millisecond reference time (2025-11-19) the sample timestamps are relative to. */
    const val FIXED_NOW = 1_763_520_000_000L

    /**
     * One minute in milliseconds, the unit of every epoch timestamp in this object. It is used for
     * the freshest readings, such as staff sync times and location updates. For example, FIXED_NOW
     * - 5 * MINUTE is 300_000 ms before the reference time. The constant is a Long, so an Int
     * multiplier like 5 is widened and the product is computed as a Long.
     */
    private const val MINUTE = 60_000L
    /**
     * One hour in milliseconds, equal to 60 * MINUTE. Some sample ages just past a day are written
     * in hours rather than days so they land between whole-day marks. For example, 26 * HOUR is
     * 93_600_000 ms, which is one DAY plus two hours. Changing such a value to 1 * DAY would move
     * the record two hours later and could change which day bucket it falls into.
     */
    private const val HOUR = 3_600_000L
    /**
     * One day in milliseconds, equal to 24 * HOUR. Because it is a Long, the largest offsets stay
     * exact: 200 * DAY is 17_280_000_000 ms, far past Int.MAX_VALUE (2_147_483_647). The same
     * multiplication done in Int would wrap around. Any new constant added for these offsets must
     * also be a Long to keep that property.
     */
    private const val DAY = 86_400_000L

    // ------------------------------------------------------------------
    // Sales pipeline — leads / quotations / deals / current clients
    // ------------------------------------------------------------------

    val leads: List<BusinessContactEntity> = listOf(
        BusinessContactEntity(
            phone = "+919000000101",
            name = "Sunrise Hospital",
            company = "Sunrise Health Care",
            role = "Front Desk",
            email = "front.desk@sunrise-health.example",
            isLead = true,
            createdAt = FIXED_NOW - 6 * DAY,
            dealTitle = "Annual maintenance contract",
            leadStatus = "NEW",
            leadValue = 0.0,
            tags = "#FollowUp",
            notes = "Asked for a call back after six in the evening.",
            lastContactedTimestamp = FIXED_NOW - 2 * DAY,
        ),
        BusinessContactEntity(
            phone = "+919000000102",
            name = "Green Valley School",
            company = "Green Valley Educational Trust",
            role = "Admissions Office",
            email = "admissions@greenvalley-school.example",
            isLead = true,
            createdAt = FIXED_NOW - 9 * DAY,
            dealTitle = "Admission counselling portal",
            leadStatus = "CONTACTED",
            leadValue = 45000.0,
            tags = "#Education,#FollowUp",
            notes = "Wants the second term brochure in writing.",
            lastContactedTimestamp = FIXED_NOW - 26 * HOUR,
        ),
        BusinessContactEntity(
            phone = "+919000000103",
            name = "Riverbend Textiles",
            company = "Riverbend Textiles",
            role = "Purchase Head",
            email = "purchase@riverbend-textiles.example",
            isLead = true,
            createdAt = FIXED_NOW - 14 * DAY,
            dealTitle = "Bulk fabric supply",
            leadStatus = "QUALIFIED",
            leadValue = 120000.0,
            tags = "#Wholesale,#Hot",
            notes = "Comparing two suppliers before choosing one.",
            lastContactedTimestamp = FIXED_NOW - 20 * HOUR,
        ),
        BusinessContactEntity(
            phone = "+919000000104",
            name = "Harbour Logistics",
            company = "Harbour Logistics Services",
            role = "Owner",
            email = "hello@harbour-logistics.example",
            isLead = true,
            createdAt = FIXED_NOW - 21 * DAY,
            dealTitle = "Fleet tracking pilot",
            leadStatus = "PROPOSAL",
            leadValue = 85000.0,
            tags = "#FollowUp",
            notes = "The proposal was shared on the last call.",
            lastContactedTimestamp = FIXED_NOW - 3 * HOUR,
        ),
    )

    /**
     * Filter choices for the leads list. The first entry, All, appears in no lead's tags string.
     * The other four are exactly the distinct tags you get by splitting each lead's
     * comma-separated tags field; for example, the second lead's "#Education,#FollowUp" supplies
     * two of them. The list is not derived from leads. A tag added to a lead therefore shows up
     * here only if it is also added to this list by hand, and removing one here leaves the leads
     * unchanged.
     */
    val leadTags: List<String> = listOf("All", "#FollowUp", "#Education", "#Wholesale", "#Hot")

    /**
     * Contacts at the quotation stage, both with isLead set to false. Each one carries a
     * quotationNumber, a quotationAmount and a quotationDate, and on both rows quotationDate
     * equals lastContactedAt. The status is free text rather than a single stage: the first row is
     * QUOTATION_SENT and the second is HOT, so grouping by status gives two groups from this list.
     * Amounts are Doubles; the two rows sum to 38000.0 + 145000.0 = 183000.0. Fields left out,
     * such as notes on the first row, take the entity constructor's defaults.
     */
    val quotations: List<BusinessContactEntity> = listOf(
        BusinessContactEntity(
            phone = "+919000000201",
            name = "Bluebird Cafeteria",
            company = "Bluebird Cafeteria",
            role = "Owner",
            email = "orders@bluebird-cafe.example",
            isLead = false,
            createdAt = FIXED_NOW - 12 * DAY,
            dealTitle = "Catering supply agreement",
            leadStatus = "QUOTATION_SENT",
            tags = "#Quotation",
            quotationNumber = "QTN-2026-0142",
            quotationAmount = 38000.0,
            quotationSentTimestamp = FIXED_NOW - DAY,
            projectScope = "Covers twelve months of supply and two service visits.",
            lastContactedTimestamp = FIXED_NOW - DAY,
        ),
        BusinessContactEntity(
            phone = "+919000000202",
            name = "Silver Oak Interiors",
            company = "Silver Oak Interiors",
            role = "Director",
            email = "studio@silveroak-interiors.example",
            isLead = false,
            createdAt = FIXED_NOW - 18 * DAY,
            dealTitle = "Showroom fit out",
            leadStatus = "HOT",
            tags = "#Hot,#FollowUp",
            notes = "A decision is expected this month.",
            quotationNumber = "QTN-2026-0143",
            quotationAmount = 145000.0,
            quotationSentTimestamp = FIXED_NOW - 5 * HOUR,
            projectScope = "Showroom fit out with a two week window.",
            lastContactedTimestamp = FIXED_NOW - 5 * HOUR,
        ),
    )

    /**
     * Signed deals, both with status DEAL_CONTRACT, where dealValue equals quotationAmount and
     * paidAmount is a part of it. The first row has paid 48000.0 of 96000.0, which is half,
     * leaving 48000.0. The second has paid 16000.0 of 64000.0, which is a quarter, also leaving
     * 48000.0. Unlike the Long epoch timestamps, expectedClosureDate is year-month-day text. It
     * does not move with FIXED_NOW, so it has to be edited by hand if the reference time changes.
     */
    val deals: List<BusinessContactEntity> = listOf(
        BusinessContactEntity(
            phone = "+919000000301",
            name = "Northgate Clinic",
            company = "Northgate Family Clinic",
            role = "Practice Manager",
            email = "manager@northgate-clinic.example",
            isLead = false,
            createdAt = FIXED_NOW - 40 * DAY,
            lastContactedTimestamp = FIXED_NOW - 4 * HOUR,
            dealTitle = "Clinic management software",
            leadStatus = "DEAL_CONTRACT",
            closedDealAmount = 96000.0,
            tags = "#Contract,#ESignApproved",
            quotationNumber = "QTN-2026-0118",
            quotationAmount = 96000.0,
            advancePaidAmount = 48000.0,
            deliveryDeadline = "2026-12-18",
        ),
        BusinessContactEntity(
            phone = "+919000000302",
            name = "Lakeside Dental Care",
            company = "Lakeside Dental Care",
            role = "Owner",
            email = "care@lakeside-dental.example",
            isLead = false,
            createdAt = FIXED_NOW - 35 * DAY,
            lastContactedTimestamp = FIXED_NOW - 2 * DAY,
            dealTitle = "Patient records module",
            leadStatus = "DEAL_CONTRACT",
            closedDealAmount = 64000.0,
            tags = "#Contract",
            quotationNumber = "QTN-2026-0121",
            quotationAmount = 64000.0,
            advancePaidAmount = 16000.0,
            deliveryDeadline = "2027-01-22",
        ),
    )

    /**
     * Won clients, with two different status strings: ONGOING_CLIENT and CURRENT_CLIENT. The first
     * is fully paid, since paidAmount 210000.0 equals both dealValue and quotationAmount, leaving
     * a balance of 0.0. The second has paid 39000.0 of 78000.0, leaving 39000.0. Neither row sets
     * a quotationNumber even though both set quotationAmount, so that field takes the entity's
     * default. Both rows are created far earlier than the pipeline rows, at 120 and 95 days back.
     */
    val currentClients: List<BusinessContactEntity> = listOf(
        BusinessContactEntity(
            phone = "+919000000401",
            name = "Sunrise Diagnostics",
            company = "Sunrise Diagnostics Centre",
            role = "Operations Lead",
            email = "ops@sunrise-diagnostics.example",
            isLead = false,
            createdAt = FIXED_NOW - 120 * DAY,
            lastContactedTimestamp = FIXED_NOW - 6 * HOUR,
            dealTitle = "Diagnostics support and maintenance",
            leadStatus = "ONGOING_CLIENT",
            closedDealAmount = 210000.0,
            tags = "#Client",
            quotationAmount = 210000.0,
            advancePaidAmount = 210000.0,
            deliveryDeadline = "2027-03-31",
        ),
        BusinessContactEntity(
            phone = "+919000000402",
            name = "Fairview Public Library",
            company = "Fairview Public Library",
            role = "Head Librarian",
            email = "hello@fairview-library.example",
            isLead = false,
            createdAt = FIXED_NOW - 95 * DAY,
            lastContactedTimestamp = FIXED_NOW - 3 * DAY,
            dealTitle = "Catalog and circulation software",
            leadStatus = "CURRENT_CLIENT",
            closedDealAmount = 78000.0,
            tags = "#Client",
            quotationAmount = 78000.0,
            advancePaidAmount = 39000.0,
            deliveryDeadline = "2027-02-10",
        ),
    )

    // ------------------------------------------------------------------
    // Field operations — deliveries
    // ------------------------------------------------------------------

    val deliveries: List<BusinessContactEntity> = listOf(
        BusinessContactEntity(
            phone = "+919000000501",
            name = "Orchard Street Bakery",
            company = "Orchard Street Bakery",
            role = "Owner",
            isLead = false,
            leadStatus = "DELIVERED",
            tags = "#Delivery",
            createdAt = FIXED_NOW - 25 * DAY,
            lastContactedTimestamp = FIXED_NOW - 3 * DAY,
            closedDealAmount = 28000.0,
            deliveryDocketNo = "DKT-482133",
            deliveryNotes = "Handover signed by the store manager.",
            deliveredTimestamp = FIXED_NOW - 3 * DAY,
            deliveryStatus = "DELIVERED",
        ),
        BusinessContactEntity(
            phone = "+919000000502",
            name = "Pinewood Furniture",
            company = "Pinewood Furniture",
            role = "Store Manager",
            isLead = false,
            leadStatus = "DELIVERED",
            tags = "#Delivery",
            createdAt = FIXED_NOW - 20 * DAY,
            lastContactedTimestamp = FIXED_NOW - 7 * HOUR,
            closedDealAmount = 54000.0,
            deliveryDocketNo = "DKT-482140",
            deliveryNotes = "Waiting at the loading bay for a signature.",
            deliveryStatus = "IN_TRANSIT",
        ),
        BusinessContactEntity(
            phone = "+919000000503",
            name = "Clearwater Filtration",
            company = "Clearwater Filtration",
            role = "Owner",
            isLead = false,
            leadStatus = "DELIVERED",
            tags = "#Delivery,#AMC",
            createdAt = FIXED_NOW - 60 * DAY,
            lastContactedTimestamp = FIXED_NOW - 9 * DAY,
            closedDealAmount = 120000.0,
            deliveryDocketNo = "DKT-482155",
            deliveryNotes = "The client accepted the installation.",
            deliveredTimestamp = FIXED_NOW - 9 * DAY,
            deliveryStatus = "APPROVED",
            amcAnnualFee = 18000.0,
            amcStatus = "ACTIVE",
        ),
        BusinessContactEntity(
            phone = "+919000000504",
            name = "Marigold Events",
            company = "Marigold Events",
            role = "Coordinator",
            isLead = false,
            leadStatus = "DELIVERED",
            tags = "#Delivery",
            createdAt = FIXED_NOW - 15 * DAY,
            lastContactedTimestamp = FIXED_NOW - 2 * DAY,
            closedDealAmount = 30000.0,
            deliveryDocketNo = "DKT-482160",
            deliveryNotes = "The client asked for a different date.",
            deliveryStatus = "FAILED",
        ),
    )

    // ------------------------------------------------------------------
    // Field operations — AMC clients
    // ------------------------------------------------------------------

    val amcClients: List<BusinessContactEntity> = listOf(
        BusinessContactEntity(
            phone = "+919000000601",
            name = "Clearwater Filtration",
            company = "Clearwater Filtration",
            role = "Owner",
            email = "hello@clearwater-filtration.example",
            isLead = false,
            leadStatus = "AMC_CLIENT",
            tags = "#AMC",
            createdAt = FIXED_NOW - 70 * DAY,
            lastContactedTimestamp = FIXED_NOW - 9 * DAY,
            closedDealAmount = 120000.0,
            deliveryStatus = "APPROVED",
            amcStartDate = "2026-09-03",
            amcRenewalDate = "2027-09-03",
            amcAnnualFee = 18000.0,
            amcServiceTerms = "Four preventive visits a year with a priority response.",
            amcStatus = "ACTIVE",
            amcNotes = "The renewal is handled a month ahead every year.",
        ),
        BusinessContactEntity(
            phone = "+919000000602",
            name = "Silverleaf Gardens",
            company = "Silverleaf Gardens",
            role = "Owner",
            email = "care@silverleaf-gardens.example",
            isLead = false,
            leadStatus = "AMC_CLIENT",
            tags = "#AMC,#FollowUp",
            createdAt = FIXED_NOW - 200 * DAY,
            lastContactedTimestamp = FIXED_NOW - 2 * DAY,
            closedDealAmount = 96000.0,
            amcStartDate = "2025-11-10",
            amcRenewalDate = "2026-11-10",
            amcAnnualFee = 24000.0,
            amcServiceTerms = "Twelve garden visits a year and a seasonal planting plan.",
            amcStatus = "DUE_FOR_RENEWAL",
        ),
    )

    // ------------------------------------------------------------------
    // Field operations — recycle bin (closed rows)
    // ------------------------------------------------------------------

    val recycledContacts: List<BusinessContactEntity> = listOf(
        BusinessContactEntity(
            phone = "+919000000701",
            name = "Oldtown Stationery",
            company = "Oldtown Stationery",
            role = "Owner",
            isLead = false,
            leadStatus = "CLOSED_LOST",
            createdAt = FIXED_NOW - 60 * DAY,
            lastContactedTimestamp = FIXED_NOW - 12 * DAY,
            dealTitle = "Stationery supply",
            isDeleted = true,
            deletedAt = FIXED_NOW - 10 * DAY,
        ),
        BusinessContactEntity(
            phone = "+919000000702",
            name = "Vertex Print Works",
            company = "Vertex Print Works",
            role = "Manager",
            isLead = false,
            leadStatus = "CLOSED_LOST",
            createdAt = FIXED_NOW - 90 * DAY,
            lastContactedTimestamp = FIXED_NOW - 33 * DAY,
            dealTitle = "Offset printing run",
            isDeleted = true,
            deletedAt = FIXED_NOW - 30 * DAY,
        ),
    )

    // ------------------------------------------------------------------
    // Enquiry hub
    // ------------------------------------------------------------------

    val enquiries: List<EnquiryEntity> = listOf(
        EnquiryEntity(
            id = 1L,
            enquiryNumber = "ENQ-2026-0031",
            phone = "+919000000801",
            name = "Sunrise Hospital",
            company = "Sunrise Health Care",
            requirement = "Five year annual maintenance contract",
            title = "Cover twelve preventive visits a year and a priority response on breakdown.",
            budget = 180000.0,
            status = "NEW",
            source = "CALL",
            createdAt = FIXED_NOW - 2 * HOUR,
            updatedAt = FIXED_NOW - 2 * HOUR,
        ),
        EnquiryEntity(
            id = 2L,
            enquiryNumber = "ENQ-2026-0032",
            phone = "+919000000802",
            name = "Green Valley School",
            company = "Green Valley Educational Trust",
            requirement = "Admission counselling portal",
            title = "Parents should be able to book a counselling slot online.",
            budget = 65000.0,
            status = "IN_PROGRESS",
            source = "MARKETPLACE",
            createdAt = FIXED_NOW - DAY,
            updatedAt = FIXED_NOW - 5 * HOUR,
        ),
        EnquiryEntity(
            id = 3L,
            enquiryNumber = "ENQ-2026-0033",
            phone = "+919000000803",
            name = "Harbour Logistics",
            company = "Harbour Logistics Services",
            requirement = "Fleet tracking pilot for twelve vehicles",
            title = "Live location for twelve vehicles for three months.",
            budget = 90000.0,
            status = "QUOTED",
            source = "DIRECT",
            createdAt = FIXED_NOW - 3 * DAY,
            updatedAt = FIXED_NOW - DAY,
        ),
        EnquiryEntity(
            id = 4L,
            enquiryNumber = "ENQ-2026-0034",
            phone = "+919000000804",
            name = "Bluebird Cafeteria",
            company = "Bluebird Cafeteria",
            requirement = "Weekday catering supply",
            title = "Lunches for eighty people, Monday to Friday.",
            budget = 42000.0,
            status = "CONVERTED_LEAD",
            source = "MAIL",
            createdAt = FIXED_NOW - 8 * DAY,
            updatedAt = FIXED_NOW - 4 * DAY,
        ),
        EnquiryEntity(
            id = 5L,
            enquiryNumber = "ENQ-2026-0035",
            phone = "+919000000805",
            name = "Marigold Events",
            company = "Marigold Events",
            requirement = "Sound and lighting for the winter festival",
            title = "Two days of sound and lighting support for the festival ground.",
            budget = 30000.0,
            status = "CLOSED",
            source = "CALL",
            createdAt = FIXED_NOW - 20 * DAY,
            updatedAt = FIXED_NOW - 15 * DAY,
        ),
    )

    /**
     * An archived enquiry, marked by isArchivedEnquiry and given an archivedAt time. It repeats
     * the contact phone, requirement, budget and CLOSED status of the fifth active enquiry, but
     * uses id 11 and its own enquiryCode, so no id is shared between the two lists. Its times run
     * in order: created 20 days back, updated 18 days back, archived 9 days back. That makes
     * archivedAt later than updatedAt by 9 * DAY, which is 777_600_000 ms.
     */
    val recycledEnquiries: List<EnquiryEntity> = listOf(
        EnquiryEntity(
            id = 11L,
            enquiryNumber = "ENQ-2026-0012",
            phone = "+919000000805",
            name = "Marigold Events",
            company = "Marigold Events",
            requirement = "Sound and lighting for the winter festival",
            title = "Two days of sound and lighting support for the festival ground.",
            budget = 30000.0,
            status = "CLOSED",
            source = "CALL",
            createdAt = FIXED_NOW - 20 * DAY,
            updatedAt = FIXED_NOW - 18 * DAY,
            isDeleted = true,
            deletedAt = FIXED_NOW - 9 * DAY,
        ),
    )

    // ------------------------------------------------------------------
    // Networking
    // ------------------------------------------------------------------

    val networkingContacts: List<NetworkingContactEntity> = listOf(
        NetworkingContactEntity(
            id = 1L,
            phone = "+919000000901",
            name = "Packwell Supplies",
            company = "Packwell Supplies",
            category = "VENDOR",
            serviceOrProduct = "Packaging material",
            email = "orders@packwell-supplies.example",
            notes = "Delivers within two days.",
            tags = "#Vendor",
            rating = 4.5f,
            createdAt = FIXED_NOW - 60 * DAY,
            lastContactedTimestamp = FIXED_NOW - 2 * DAY,
        ),
        NetworkingContactEntity(
            id = 2L,
            phone = "+919000000902",
            name = "Sunder Textiles",
            company = "Sunder Textiles",
            category = "SUPPLIER",
            serviceOrProduct = "Cotton fabric, wholesale",
            email = "sales@sunder-textiles.example",
            notes = "Minimum order of twenty metres.",
            tags = "#Supplier",
            rating = 4.2f,
            createdAt = FIXED_NOW - 90 * DAY,
            lastContactedTimestamp = FIXED_NOW - 4 * DAY,
        ),
        NetworkingContactEntity(
            id = 3L,
            phone = "+919000000903",
            name = "Brightpath Advisory",
            company = "Brightpath Advisory",
            category = "SERVICE_PROVIDER",
            serviceOrProduct = "Bookkeeping and compliance",
            email = "hello@brightpath-advisory.example",
            notes = "Handles the quarterly filing.",
            tags = "#Advisory",
            rating = 4.8f,
            createdAt = FIXED_NOW - 120 * DAY,
            lastContactedTimestamp = FIXED_NOW - 9 * DAY,
        ),
        NetworkingContactEntity(
            id = 4L,
            phone = "+919000000904",
            name = "Kalyan Retail Group",
            company = "Kalyan Retail Group",
            category = "BUSINESS_FRIEND",
            serviceOrProduct = "Retail space on lease",
            notes = "Shared a customer introduction.",
            tags = "#Friend",
            rating = 4.0f,
            createdAt = FIXED_NOW - 150 * DAY,
            lastContactedTimestamp = FIXED_NOW - 12 * DAY,
        ),
        NetworkingContactEntity(
            id = 5L,
            phone = "+919000000905",
            name = "Aster Print House",
            company = "Aster Print House",
            category = "PARTNER",
            serviceOrProduct = "Offset printing",
            email = "jobs@aster-print.example",
            notes = "Shares the press with us during the busy season.",
            tags = "#Partner",
            rating = 4.6f,
            createdAt = FIXED_NOW - 200 * DAY,
            lastContactedTimestamp = FIXED_NOW - 20 * DAY,
        ),
    )

    // ------------------------------------------------------------------
    // Business eSIM — staff monitoring
    // ------------------------------------------------------------------

    val staffDevices: List<StaffDeviceEntity> = listOf(
        StaffDeviceEntity(
            deviceId = "seat-1001",
            staffName = "Ananya Rao",
            staffPhone = "+919000001001",
            department = "Sales",
            role = "Sales Executive",
            lastSyncTimestamp = FIXED_NOW - 5 * MINUTE,
            deviceModel = "Android Phone",
            batteryLevel = 78,
            totalCallsToday = 14,
            totalTalkTimeSeconds = 1860,
            isOnline = true,
            createdAt = FIXED_NOW - 120 * DAY,
            monthlySalesTarget = 60000.0,
            monthlySalesAchieved = 38500.0,
            leadsGenerated = 8,
            calculatedIncentive = 1732.5,
            incentiveStatus = "ELIGIBLE",
            targetMonth = "2026-11",
            latitude = 12.9716,
            longitude = 77.5946,
            accuracy = 12f,
            locationAddress = "Koramangala, Bengaluru",
            locationTimestamp = FIXED_NOW - 4 * MINUTE,
        ),
        StaffDeviceEntity(
            deviceId = "seat-1002",
            staffName = "Vikram Iyer",
            staffPhone = "+919000001002",
            department = "Sales",
            role = "Senior Sales Executive",
            lastSyncTimestamp = FIXED_NOW - 45 * MINUTE,
            deviceModel = "Android Phone",
            batteryLevel = 34,
            totalCallsToday = 9,
            totalTalkTimeSeconds = 1020,
            isOnline = false,
            createdAt = FIXED_NOW - 200 * DAY,
            monthlySalesTarget = 80000.0,
            monthlySalesAchieved = 82000.0,
            leadsGenerated = 9,
            calculatedIncentive = 4100.0,
            incentiveStatus = "PENDING",
            targetMonth = "2026-11",
            latitude = 12.9784,
            longitude = 77.6408,
            accuracy = 18f,
            locationAddress = "Indiranagar, Bengaluru",
            locationTimestamp = FIXED_NOW - 2 * HOUR,
        ),
        StaffDeviceEntity(
            deviceId = "seat-1003",
            staffName = "Priya Nair",
            staffPhone = "+919000001003",
            department = "Support",
            role = "Support Executive",
            lastSyncTimestamp = FIXED_NOW - 3 * HOUR,
            deviceModel = "Android Phone",
            batteryLevel = 91,
            totalCallsToday = 4,
            totalTalkTimeSeconds = 360,
            isOnline = true,
            createdAt = FIXED_NOW - 20 * DAY,
            monthlySalesTarget = 30000.0,
            monthlySalesAchieved = 9000.0,
            leadsGenerated = 4,
            calculatedIncentive = 180.0,
            incentiveStatus = "PENDING",
            targetMonth = "2026-11",
        ),
    )

    /**
     * Per-call logs for the staff devices. deviceStaffUid and staffPhone repeat a device's
     * staffUid and mobileNumber, and that is how each log links to a row in staffDevices; the
     * first two logs belong to the first device. The first two contactPhone values are exactly the
     * keys of contactMap, so Map.get finds a contact for them and returns null for the last two.
     * durationSeconds counts whole seconds and is 0 on the MISSED call. The first call, at 212
     * seconds, lasted 3 minutes 32 seconds. The direction field holds lead-stage names such as
     * QUALIFIED and NEW.
     */
    val staffCallLogs: List<StaffCallLogEntity> = listOf(
        StaffCallLogEntity(
            id = 1L,
            deviceId = "seat-1001",
            staffName = "Ananya Rao",
            staffPhone = "+919000001001",
            customerName = "Green Valley School",
            customerPhone = "+919000002001",
            callType = "INCOMING",
            durationSeconds = 212,
            timestamp = FIXED_NOW - 40 * MINUTE,
            notes = "Asked for the second term brochure in writing.",
        ),
        StaffCallLogEntity(
            id = 2L,
            deviceId = "seat-1001",
            staffName = "Ananya Rao",
            staffPhone = "+919000001001",
            customerName = "Sunrise Hospital",
            customerPhone = "+919000002002",
            callType = "OUTGOING",
            durationSeconds = 96,
            timestamp = FIXED_NOW - 3 * HOUR,
            notes = "Told to call back after six.",
        ),
        StaffCallLogEntity(
            id = 3L,
            deviceId = "seat-1002",
            staffName = "Vikram Iyer",
            staffPhone = "+919000001002",
            customerName = "Harbour Logistics",
            customerPhone = "+919000002003",
            callType = "MISSED",
            durationSeconds = 0,
            timestamp = FIXED_NOW - 5 * HOUR,
        ),
        StaffCallLogEntity(
            id = 4L,
            deviceId = "seat-1003",
            staffName = "Priya Nair",
            staffPhone = "+919000001003",
            customerName = "Bluebird Cafeteria",
            customerPhone = "+919000002004",
            callType = "INCOMING",
            durationSeconds = 44,
            timestamp = FIXED_NOW - 26 * HOUR,
        ),
    )

    /** Phone → contact lookup. */
    val contactMap: Map<String, BusinessContactEntity> = mapOf(
        "+919000002001" to BusinessContactEntity(
            phone = "+919000002001",
            name = "Green Valley School",
            company = "Green Valley Educational Trust",
            role = "Admissions Office",
            isLead = true,
            leadStatus = "QUALIFIED",
            dealTitle = "Admission counselling portal",
            leadValue = 45000.0,
            tags = "#Education",
        ),
        "+919000002002" to BusinessContactEntity(
            phone = "+919000002002",
            name = "Sunrise Hospital",
            company = "Sunrise Health Care",
            role = "Front Desk",
            isLead = true,
            leadStatus = "NEW",
            dealTitle = "Annual maintenance contract",
            tags = "#FollowUp",
        ),
    )

    // ------------------------------------------------------------------
    // Open service requests
    // ------------------------------------------------------------------

    val marketplaceRequests: List<MarketplaceRequestItem> = listOf(
        MarketplaceRequestItem(
            requestId = "req-1001",
            requesterPhone = "+919000003001",
            requesterName = "Orchard Street Bakery",
            serviceQuery = "Deep cleaning before the evening rush",
            category = "Home Service",
            status = "OPEN",
            distanceKm = 1.4,
            timeAgo = "2 min ago",
        ),
        MarketplaceRequestItem(
            requestId = "req-1002",
            requesterPhone = "+919000003002",
            requesterName = "Northgate Clinic",
            serviceQuery = "Air conditioner servicing for two floors",
            category = "Home Service",
            status = "ACCEPTED",
            acceptedByPhone = "+919000003099",
            acceptedByName = "Kalyan Cooling Services",
            crmStage = "PROPOSAL",
            distanceKm = 3.2,
            timeAgo = "18 min ago",
        ),
        MarketplaceRequestItem(
            requestId = "req-1003",
            requesterPhone = "+919000003003",
            requesterName = "Silver Oak Interiors",
            serviceQuery = "Moving a three seater sofa up two floors",
            category = "Home Service",
            status = "OPEN",
            distanceKm = 0.9,
            timeAgo = "Just now",
        ),
    )

    // ------------------------------------------------------------------
    // Parental monitoring
    // ------------------------------------------------------------------

    val parentalMembers: List<ParentalMember> = listOf(
        ParentalMember(
            memberName = "Aarav Sharma",
            memberPhone = "+919000001001",
            role = "child",
            deviceName = "Android Phone",
            location = ChildLocation(
                latitude = 12.9716,
                longitude = 77.5946,
                accuracy = 12f,
                batteryLevel = 78,
                addressText = "Koramangala, Bengaluru",
                timestamp = FIXED_NOW - 9 * MINUTE,
            ),
        ),
        ParentalMember(
            memberName = "Nila Prakash",
            memberPhone = "+919000001002",
            role = "child",
            deviceName = "Android Phone",
            location = ChildLocation(
                latitude = 12.9784,
                longitude = 77.6408,
                accuracy = 18f,
                batteryLevel = 34,
                addressText = "Indiranagar, Bengaluru",
                timestamp = FIXED_NOW - 2 * HOUR,
            ),
        ),
    )

    /**
     * WhatsApp call logs for the parental members. Each childUid matches a parentalMembers id.
     * childId, however, is FAM-1001 on all three rows, including the row whose childUid points at
     * the second member, so grouping by childId and grouping by childUid give different results.
     * syncedAt is never earlier than timestamp: on the first row it is one minute later, and on
     * the others it is equal. The third row leaves isVideo unset, so it takes the constructor's
     * default. The source field separates whatsapp from whatsapp_business.
     */
    val familyWhatsAppCalls: List<FamilyWhatsAppCallLog> = listOf(
        FamilyWhatsAppCallLog(
            id = 1L,
            childId = "FAM-1001",
            childUid = "+919000001001",
            contactName = "Green Valley School",
            contactPhone = "+919000004001",
            callType = "INCOMING",
            isVideo = false,
            durationSeconds = 45,
            timestamp = FIXED_NOW - 25 * MINUTE,
            syncedAt = FIXED_NOW - 24 * MINUTE,
            source = "whatsapp",
        ),
        FamilyWhatsAppCallLog(
            id = 2L,
            childId = "FAM-1001",
            childUid = "+919000001001",
            contactName = "Harbour Logistics",
            contactPhone = "+919000004002",
            callType = "OUTGOING",
            isVideo = true,
            durationSeconds = 180,
            timestamp = FIXED_NOW - 4 * HOUR,
            syncedAt = FIXED_NOW - 4 * HOUR,
            source = "whatsapp_business",
        ),
        FamilyWhatsAppCallLog(
            id = 3L,
            childId = "FAM-1001",
            childUid = "+919000001002",
            contactName = "Sunrise Hospital",
            contactPhone = "+919000004003",
            callType = "MISSED",
            durationSeconds = 0,
            timestamp = FIXED_NOW - 9 * HOUR,
            syncedAt = FIXED_NOW - 9 * HOUR,
            source = "whatsapp",
        ),
    )

    /** JSON array of recent direct WhatsApp chats (phone, country code, last message, time, business flag). */
    val whatsappDirectRecentsJson: String = JSONArray().apply {
        // Each Triple holds a phone, a last message and a business flag, and the lambda
        // destructures it into those three names. Every Triple becomes one JSONObject appended
        // with JSONArray.put, in list order, so the array keeps this order. The array is built
        // once, when the object is initialized, and toString turns it into compact JSON text.
        // Readers must parse the string back to reach the fields. Only the third entry has
        // isBusiness set to true.
        listOf(
            Triple("+919000005001", "Is the second term brochure ready?", false),
            Triple("+919000005002", "The service visit is booked for Thursday morning.", false),
            Triple("+919000005003", "Sending the revised quotation for the showroom fit out.", true),
        ).forEach { (phone, lastMessage, isBusiness) ->
            put(
                JSONObject().apply {
                    // Under phone goes the full number, which already starts with the country
                    // prefix, so it is usable as a key without joining it to countryCode.
                    put("phone", phone)
                    // countryCode is the same +91 for every entry. It is stored separately even
                    // though each phone value already begins with it, so joining the two would
                    // repeat the prefix.
                    put("countryCode", "+91")
                    // lastMessage is plain text for the chat preview and may contain spaces and
                    // punctuation, which JSONObject escapes when the array is turned into a
                    // string.
                    put("lastMessage", lastMessage)
                    // All three entries share one timestamp, FIXED_NOW - 12 * MINUTE, which is
                    // 720_000 ms before the reference time. Putting a Long stores a JSON number
                    // rather than a string, so it should be read back as a long to keep
                    // millisecond precision.
                    put("timestamp", FIXED_NOW - 12 * MINUTE)
                    // Stored as a JSON boolean, true or false, not as text, so a reader's
                    // getBoolean or optBoolean sees the value directly.
                    put("isBusiness", isBusiness)
                }
            )
        }
    }.toString()
}
