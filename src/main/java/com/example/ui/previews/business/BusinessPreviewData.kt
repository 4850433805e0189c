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
            designation = "Front Desk",
            email = "front.desk@sunrise-health.example",
            isLead = true,
            createdAt = FIXED_NOW - 6 * DAY,
            source = "Annual maintenance contract",
            status = "NEW",
            expectedBusinessValue = 0.0,
            tags = "#FollowUp",
            notes = "Asked for a call back after six in the evening.",
            lastContactedAt = FIXED_NOW - 2 * DAY,
        ),
        BusinessContactEntity(
            phone = "+919000000102",
            name = "Green Valley School",
            company = "Green Valley Educational Trust",
            designation = "Admissions Office",
            email = "admissions@greenvalley-school.example",
            isLead = true,
            createdAt = FIXED_NOW - 9 * DAY,
            source = "Admission counselling portal",
            status = "CONTACTED",
            expectedBusinessValue = 45000.0,
            tags = "#Education,#FollowUp",
            notes = "Wants the second term brochure in writing.",
            lastContactedAt = FIXED_NOW - 26 * HOUR,
        ),
        BusinessContactEntity(
            phone = "+919000000103",
            name = "Riverbend Textiles",
            company = "Riverbend Textiles",
            designation = "Purchase Head",
            email = "purchase@riverbend-textiles.example",
            isLead = true,
            createdAt = FIXED_NOW - 14 * DAY,
            source = "Bulk fabric supply",
            status = "QUALIFIED",
            expectedBusinessValue = 120000.0,
            tags = "#Wholesale,#Hot",
            notes = "Comparing two suppliers before choosing one.",
            lastContactedAt = FIXED_NOW - 20 * HOUR,
        ),
        BusinessContactEntity(
            phone = "+919000000104",
            name = "Harbour Logistics",
            company = "Harbour Logistics Services",
            designation = "Owner",
            email = "hello@harbour-logistics.example",
            isLead = true,
            createdAt = FIXED_NOW - 21 * DAY,
            source = "Fleet tracking pilot",
            status = "PROPOSAL",
            expectedBusinessValue = 85000.0,
            tags = "#FollowUp",
            notes = "The proposal was shared on the last call.",
            lastContactedAt = FIXED_NOW - 3 * HOUR,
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
            designation = "Owner",
            email = "orders@bluebird-cafe.example",
            isLead = false,
            createdAt = FIXED_NOW - 12 * DAY,
            source = "Catering supply agreement",
            status = "QUOTATION_SENT",
            tags = "#Quotation",
            quotationNumber = "QTN-2026-0142",
            quotationAmount = 38000.0,
            quotationDate = FIXED_NOW - DAY,
            scopeOfWork = "Covers twelve months of supply and two service visits.",
            lastContactedAt = FIXED_NOW - DAY,
        ),
        BusinessContactEntity(
            phone = "+919000000202",
            name = "Silver Oak Interiors",
            company = "Silver Oak Interiors",
            designation = "Director",
            email = "studio@silveroak-interiors.example",
            isLead = false,
            createdAt = FIXED_NOW - 18 * DAY,
            source = "Showroom fit out",
            status = "HOT",
            tags = "#Hot,#FollowUp",
            notes = "A decision is expected this month.",
            quotationNumber = "QTN-2026-0143",
            quotationAmount = 145000.0,
            quotationDate = FIXED_NOW - 5 * HOUR,
            scopeOfWork = "Showroom fit out with a two week window.",
            lastContactedAt = FIXED_NOW - 5 * HOUR,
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
            designation = "Practice Manager",
            email = "manager@northgate-clinic.example",
            isLead = false,
            createdAt = FIXED_NOW - 40 * DAY,
            lastContactedAt = FIXED_NOW - 4 * HOUR,
            source = "Clinic management software",
            status = "DEAL_CONTRACT",
            dealValue = 96000.0,
            tags = "#Contract,#ESignApproved",
            quotationNumber = "QTN-2026-0118",
            quotationAmount = 96000.0,
            paidAmount = 48000.0,
            remarks = "Scheduling, billing and patient records in one place.",
            expectedClosureDate = "2026-12-18",
        ),
        BusinessContactEntity(
            phone = "+919000000302",
            name = "Lakeside Dental Care",
            company = "Lakeside Dental Care",
            designation = "Owner",
            email = "care@lakeside-dental.example",
            isLead = false,
            createdAt = FIXED_NOW - 35 * DAY,
            lastContactedAt = FIXED_NOW - 2 * DAY,
            source = "Patient records module",
            status = "DEAL_CONTRACT",
            dealValue = 64000.0,
            tags = "#Contract",
            quotationNumber = "QTN-2026-0121",
            quotationAmount = 64000.0,
            paidAmount = 16000.0,
            remarks = "Appointment reminders and a digital treatment plan.",
            expectedClosureDate = "2027-01-22",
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
            designation = "Operations Lead",
            email = "ops@sunrise-diagnostics.example",
            isLead = false,
            createdAt = FIXED_NOW - 120 * DAY,
            lastContactedAt = FIXED_NOW - 6 * HOUR,
            source = "Diagnostics support and maintenance",
            status = "ONGOING_CLIENT",
            dealValue = 210000.0,
            tags = "#Client",
            quotationAmount = 210000.0,
            paidAmount = 210000.0,
            remarks = "Annual support with four check-in visits.",
            expectedClosureDate = "2027-03-31",
        ),
        BusinessContactEntity(
            phone = "+919000000402",
            name = "Fairview Public Library",
            company = "Fairview Public Library",
            designation = "Head Librarian",
            email = "hello@fairview-library.example",
            isLead = false,
            createdAt = FIXED_NOW - 95 * DAY,
            lastContactedAt = FIXED_NOW - 3 * DAY,
            source = "Catalog and circulation software",
            status = "CURRENT_CLIENT",
            dealValue = 78000.0,
            tags = "#Client",
            quotationAmount = 78000.0,
            paidAmount = 39000.0,
            remarks = "Catalogue, lending and a member app for the reading room.",
            expectedClosureDate = "2027-02-10",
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
            designation = "Owner",
            isLead = false,
            status = "DELIVERED",
            tags = "#Delivery",
            createdAt = FIXED_NOW - 25 * DAY,
            lastContactedAt = FIXED_NOW - 3 * DAY,
            dealValue = 28000.0,
            deliveryChallanNumber = "DKT-482133",
            deliveryRemarks = "Handover signed by the store manager.",
            deliveryDate = FIXED_NOW - 3 * DAY,
            deliveryStatus = "DELIVERED",
        ),
        BusinessContactEntity(
            phone = "+919000000502",
            name = "Pinewood Furniture",
            company = "Pinewood Furniture",
            designation = "Store Manager",
            isLead = false,
            status = "DELIVERED",
            tags = "#Delivery",
            createdAt = FIXED_NOW - 20 * DAY,
            lastContactedAt = FIXED_NOW - 7 * HOUR,
            dealValue = 54000.0,
            deliveryChallanNumber = "DKT-482140",
            deliveryRemarks = "Waiting at the loading bay for a signature.",
            deliveryStatus = "IN_TRANSIT",
        ),
        BusinessContactEntity(
            phone = "+919000000503",
            name = "Clearwater Filtration",
            company = "Clearwater Filtration",
            designation = "Owner",
            isLead = false,
            status = "DELIVERED",
            tags = "#Delivery,#AMC",
            createdAt = FIXED_NOW - 60 * DAY,
            lastContactedAt = FIXED_NOW - 9 * DAY,
            dealValue = 120000.0,
            deliveryChallanNumber = "DKT-482155",
            deliveryRemarks = "The client accepted the installation.",
            deliveryDate = FIXED_NOW - 9 * DAY,
            deliveryStatus = "APPROVED",
            customerApproved = true,
            amcAnnualFee = 18000.0,
            amcContractStatus = "ACTIVE",
        ),
        BusinessContactEntity(
            phone = "+919000000504",
            name = "Marigold Events",
            company = "Marigold Events",
            designation = "Coordinator",
            isLead = false,
            status = "DELIVERED",
            tags = "#Delivery",
            createdAt = FIXED_NOW - 15 * DAY,
            lastContactedAt = FIXED_NOW - 2 * DAY,
            dealValue = 30000.0,
            deliveryChallanNumber = "DKT-482160",
            deliveryRemarks = "The client asked for a different date.",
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
            designation = "Owner",
            email = "hello@clearwater-filtration.example",
            isLead = false,
            status = "AMC_CLIENT",
            tags = "#AMC",
            createdAt = FIXED_NOW - 70 * DAY,
            lastContactedAt = FIXED_NOW - 9 * DAY,
            dealValue = 120000.0,
            deliveryStatus = "APPROVED",
            customerApproved = true,
            amcStartDate = "2026-09-03",
            amcExpiryDate = "2027-09-03",
            amcAnnualFee = 18000.0,
            amcScopeOfWork = "Four preventive visits a year with a priority response.",
            amcContractStatus = "ACTIVE",
            amcRemarks = "The renewal is handled a month ahead every year.",
        ),
        BusinessContactEntity(
            phone = "+919000000602",
            name = "Silverleaf Gardens",
            company = "Silverleaf Gardens",
            designation = "Owner",
            email = "care@silverleaf-gardens.example",
            isLead = false,
            status = "AMC_CLIENT",
            tags = "#AMC,#FollowUp",
            createdAt = FIXED_NOW - 200 * DAY,
            lastContactedAt = FIXED_NOW - 2 * DAY,
            dealValue = 96000.0,
            customerApproved = true,
            amcStartDate = "2025-11-10",
            amcExpiryDate = "2026-11-10",
            amcAnnualFee = 24000.0,
            amcScopeOfWork = "Twelve garden visits a year and a seasonal planting plan.",
            amcContractStatus = "DUE_FOR_RENEWAL",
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
            designation = "Owner",
            isLead = false,
            status = "CLOSED_LOST",
            createdAt = FIXED_NOW - 60 * DAY,
            lastContactedAt = FIXED_NOW - 12 * DAY,
            source = "Stationery supply",
            isArchivedLead = true,
            archivedAt = FIXED_NOW - 10 * DAY,
        ),
        BusinessContactEntity(
            phone = "+919000000702",
            name = "Vertex Print Works",
            company = "Vertex Print Works",
            designation = "Manager",
            isLead = false,
            status = "CLOSED_LOST",
            createdAt = FIXED_NOW - 90 * DAY,
            lastContactedAt = FIXED_NOW - 33 * DAY,
            source = "Offset printing run",
            isArchivedLead = true,
            archivedAt = FIXED_NOW - 30 * DAY,
        ),
    )

    // ------------------------------------------------------------------
    // Enquiry hub
    // ------------------------------------------------------------------

    val enquiries: List<EnquiryEntity> = listOf(
        EnquiryEntity(
            id = 1L,
            enquiryCode = "ENQ-2026-0031",
            contactPhone = "+919000000801",
            contactName = "Sunrise Hospital",
            company = "Sunrise Health Care",
            requirement = "Five year annual maintenance contract",
            description = "Cover twelve preventive visits a year and a priority response on breakdown.",
            budget = 180000.0,
            status = "NEW",
            channel = "CALL",
            createdAt = FIXED_NOW - 2 * HOUR,
            updatedAt = FIXED_NOW - 2 * HOUR,
        ),
        EnquiryEntity(
            id = 2L,
            enquiryCode = "ENQ-2026-0032",
            contactPhone = "+919000000802",
            contactName = "Green Valley School",
            company = "Green Valley Educational Trust",
            requirement = "Admission counselling portal",
            description = "Parents should be able to book a counselling slot online.",
            budget = 65000.0,
            status = "IN_PROGRESS",
            channel = "MARKETPLACE",
            createdAt = FIXED_NOW - DAY,
            updatedAt = FIXED_NOW - 5 * HOUR,
        ),
        EnquiryEntity(
            id = 3L,
            enquiryCode = "ENQ-2026-0033",
            contactPhone = "+919000000803",
            contactName = "Harbour Logistics",
            company = "Harbour Logistics Services",
            requirement = "Fleet tracking pilot for twelve vehicles",
            description = "Live location for twelve vehicles for three months.",
            budget = 90000.0,
            status = "QUOTED",
            channel = "DIRECT",
            createdAt = FIXED_NOW - 3 * DAY,
            updatedAt = FIXED_NOW - DAY,
        ),
        EnquiryEntity(
            id = 4L,
            enquiryCode = "ENQ-2026-0034",
            contactPhone = "+919000000804",
            contactName = "Bluebird Cafeteria",
            company = "Bluebird Cafeteria",
            requirement = "Weekday catering supply",
            description = "Lunches for eighty people, Monday to Friday.",
            budget = 42000.0,
            status = "CONVERTED_LEAD",
            channel = "MAIL",
            createdAt = FIXED_NOW - 8 * DAY,
            updatedAt = FIXED_NOW - 4 * DAY,
        ),
        EnquiryEntity(
            id = 5L,
            enquiryCode = "ENQ-2026-0035",
            contactPhone = "+919000000805",
            contactName = "Marigold Events",
            company = "Marigold Events",
            requirement = "Sound and lighting for the winter festival",
            description = "Two days of sound and lighting support for the festival ground.",
            budget = 30000.0,
            status = "CLOSED",
            channel = "CALL",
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
            enquiryCode = "ENQ-2026-0012",
            contactPhone = "+919000000805",
            contactName = "Marigold Events",
            company = "Marigold Events",
            requirement = "Sound and lighting for the winter festival",
            description = "Two days of sound and lighting support for the festival ground.",
            budget = 30000.0,
            status = "CLOSED",
            channel = "CALL",
            createdAt = FIXED_NOW - 20 * DAY,
            updatedAt = FIXED_NOW - 18 * DAY,
            isArchivedEnquiry = true,
            archivedAt = FIXED_NOW - 9 * DAY,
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
            type = "VENDOR",
            serviceType = "Packaging material",
            email = "orders@packwell-supplies.example",
            notes = "Delivers within two days.",
            tags = "#Vendor",
            rating = 4.5f,
            createdAt = FIXED_NOW - 60 * DAY,
            lastInteractionAt = FIXED_NOW - 2 * DAY,
        ),
        NetworkingContactEntity(
            id = 2L,
            phone = "+919000000902",
            name = "Sunder Textiles",
            company = "Sunder Textiles",
            type = "SUPPLIER",
            serviceType = "Cotton fabric, wholesale",
            email = "sales@sunder-textiles.example",
            notes = "Minimum order of twenty metres.",
            tags = "#Supplier",
            rating = 4.2f,
            createdAt = FIXED_NOW - 90 * DAY,
            lastInteractionAt = FIXED_NOW - 4 * DAY,
        ),
        NetworkingContactEntity(
            id = 3L,
            phone = "+919000000903",
            name = "Brightpath Advisory",
            company = "Brightpath Advisory",
            type = "SERVICE_PROVIDER",
            serviceType = "Bookkeeping and compliance",
            email = "hello@brightpath-advisory.example",
            notes = "Handles the quarterly filing.",
            tags = "#Advisory",
            rating = 4.8f,
            createdAt = FIXED_NOW - 120 * DAY,
            lastInteractionAt = FIXED_NOW - 9 * DAY,
        ),
        NetworkingContactEntity(
            id = 4L,
            phone = "+919000000904",
            name = "Kalyan Retail Group",
            company = "Kalyan Retail Group",
            type = "BUSINESS_FRIEND",
            serviceType = "Retail space on lease",
            notes = "Shared a customer introduction.",
            tags = "#Friend",
            rating = 4.0f,
            createdAt = FIXED_NOW - 150 * DAY,
            lastInteractionAt = FIXED_NOW - 12 * DAY,
        ),
        NetworkingContactEntity(
            id = 5L,
            phone = "+919000000905",
            name = "Aster Print House",
            company = "Aster Print House",
            type = "PARTNER",
            serviceType = "Offset printing",
            email = "jobs@aster-print.example",
            notes = "Shares the press with us during the busy season.",
            tags = "#Partner",
            rating = 4.6f,
            createdAt = FIXED_NOW - 200 * DAY,
            lastInteractionAt = FIXED_NOW - 20 * DAY,
        ),
    )

    // ------------------------------------------------------------------
    // Business eSIM — staff monitoring
    // ------------------------------------------------------------------

    val staffDevices: List<StaffDeviceEntity> = listOf(
        StaffDeviceEntity(
            staffUid = "seat-1001",
            name = "Ananya Rao",
            mobileNumber = "+919000001001",
            departmentTeam = "Sales",
            position = "Sales Executive",
            esimSerialNo = "WC-4821",
            esimStatus = "PAIRED",
            lastSyncedAt = FIXED_NOW - 5 * MINUTE,
            deviceModel = "Android Phone",
            batteryPercent = 78,
            todayCalls = 14,
            todayWhatsappCalls = 6,
            todayTalkSeconds = 1860,
            isActive = true,
            joinedAt = FIXED_NOW - 120 * DAY,
            monthlyTarget = 60000.0,
            monthlyAchieved = 38500.0,
            todayEnquiries = 8,
            todayQuotes = 5,
            targetAchievedPercent = 4.5,
            commissionEarned = 1732.5,
            payoutStatus = "ELIGIBLE",
            payoutMonth = "2026-11",
            lat = 12.9716,
            lng = 77.5946,
            accuracyMeters = 12f,
            locationAddress = "Koramangala, Bengaluru",
            locationUpdatedAt = FIXED_NOW - 4 * MINUTE,
        ),
        StaffDeviceEntity(
            staffUid = "seat-1002",
            name = "Vikram Iyer",
            mobileNumber = "+919000001002",
            departmentTeam = "Sales",
            position = "Senior Sales Executive",
            esimSerialNo = "WC-4822",
            esimStatus = "PAIRED",
            lastSyncedAt = FIXED_NOW - 45 * MINUTE,
            deviceModel = "Android Phone",
            batteryPercent = 34,
            todayCalls = 9,
            todayWhatsappCalls = 3,
            todayTalkSeconds = 1020,
            isActive = false,
            joinedAt = FIXED_NOW - 200 * DAY,
            monthlyTarget = 80000.0,
            monthlyAchieved = 82000.0,
            todayEnquiries = 9,
            todayQuotes = 9,
            targetAchievedPercent = 5.0,
            commissionEarned = 4100.0,
            payoutStatus = "PENDING",
            payoutMonth = "2026-11",
            lat = 12.9784,
            lng = 77.6408,
            accuracyMeters = 18f,
            locationAddress = "Indiranagar, Bengaluru",
            locationUpdatedAt = FIXED_NOW - 2 * HOUR,
        ),
        StaffDeviceEntity(
            staffUid = "seat-1003",
            name = "Priya Nair",
            mobileNumber = "+919000001003",
            departmentTeam = "Support",
            position = "Support Executive",
            esimSerialNo = "WC-4833",
            esimStatus = "PENDING",
            lastSyncedAt = FIXED_NOW - 3 * HOUR,
            deviceModel = "Android Phone",
            batteryPercent = 91,
            todayCalls = 4,
            todayWhatsappCalls = 1,
            todayTalkSeconds = 360,
            isActive = true,
            joinedAt = FIXED_NOW - 20 * DAY,
            monthlyTarget = 30000.0,
            monthlyAchieved = 9000.0,
            todayEnquiries = 4,
            todayQuotes = 1,
            targetAchievedPercent = 2.0,
            commissionEarned = 180.0,
            payoutStatus = "PENDING",
            payoutMonth = "2026-11",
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
            deviceStaffUid = "seat-1001",
            staffName = "Ananya Rao",
            staffPhone = "+919000001001",
            contactName = "Green Valley School",
            contactPhone = "+919000002001",
            callType = "INCOMING",
            durationSeconds = 212,
            callTimestamp = FIXED_NOW - 40 * MINUTE,
            direction = "QUALIFIED",
            callerNotes = "Asked for the second term brochure in writing.",
        ),
        StaffCallLogEntity(
            id = 2L,
            deviceStaffUid = "seat-1001",
            staffName = "Ananya Rao",
            staffPhone = "+919000001001",
            contactName = "Sunrise Hospital",
            contactPhone = "+919000002002",
            callType = "OUTGOING",
            durationSeconds = 96,
            callTimestamp = FIXED_NOW - 3 * HOUR,
            direction = "NEW",
            callerNotes = "Told to call back after six.",
        ),
        StaffCallLogEntity(
            id = 3L,
            deviceStaffUid = "seat-1002",
            staffName = "Vikram Iyer",
            staffPhone = "+919000001002",
            contactName = "Harbour Logistics",
            contactPhone = "+919000002003",
            callType = "MISSED",
            durationSeconds = 0,
            callTimestamp = FIXED_NOW - 5 * HOUR,
            direction = "NEW",
        ),
        StaffCallLogEntity(
            id = 4L,
            deviceStaffUid = "seat-1003",
            staffName = "Priya Nair",
            staffPhone = "+919000001003",
            contactName = "Bluebird Cafeteria",
            contactPhone = "+919000002004",
            callType = "INCOMING",
            durationSeconds = 44,
            callTimestamp = FIXED_NOW - 26 * HOUR,
            direction = "CONTACTED",
        ),
    )

    /** Phone → contact lookup. */
    val contactMap: Map<String, BusinessContactEntity> = mapOf(
        "+919000002001" to BusinessContactEntity(
            phone = "+919000002001",
            name = "Green Valley School",
            company = "Green Valley Educational Trust",
            designation = "Admissions Office",
            isLead = true,
            status = "QUALIFIED",
            source = "Admission counselling portal",
            expectedBusinessValue = 45000.0,
            tags = "#Education",
        ),
        "+919000002002" to BusinessContactEntity(
            phone = "+919000002002",
            name = "Sunrise Hospital",
            company = "Sunrise Health Care",
            designation = "Front Desk",
            isLead = true,
            status = "NEW",
            source = "Annual maintenance contract",
            tags = "#FollowUp",
        ),
    )

    // ------------------------------------------------------------------
    // Open service requests
    // ------------------------------------------------------------------

    val marketplaceRequests: List<MarketplaceRequestItem> = listOf(
        MarketplaceRequestItem(
            id = "req-1001",
            ownerId = "+919000003001",
            ownerName = "Orchard Street Bakery",
            title = "Deep cleaning before the evening rush",
            category = "Home Service",
            status = "OPEN",
            distanceKm = 1.4,
            timeLabel = "2 min ago",
        ),
        MarketplaceRequestItem(
            id = "req-1002",
            ownerId = "+919000003002",
            ownerName = "Northgate Clinic",
            title = "Air conditioner servicing for two floors",
            category = "Home Service",
            status = "ACCEPTED",
            acceptedProviderUid = "+919000003099",
            acceptedProviderName = "Kalyan Cooling Services",
            responseStatus = "PROPOSAL",
            distanceKm = 3.2,
            timeLabel = "18 min ago",
        ),
        MarketplaceRequestItem(
            id = "req-1003",
            ownerId = "+919000003003",
            ownerName = "Silver Oak Interiors",
            title = "Moving a three seater sofa up two floors",
            category = "Home Service",
            status = "OPEN",
            distanceKm = 0.9,
            timeLabel = "Just now",
        ),
    )

    // ------------------------------------------------------------------
    // Parental monitoring
    // ------------------------------------------------------------------

    val parentalMembers: List<ParentalMember> = listOf(
        ParentalMember(
            name = "Aarav Sharma",
            id = "+919000001001",
            role = "child",
            deviceModel = "Android Phone",
            locationLastUpdatedAt = FIXED_NOW - 10 * MINUTE,
            location = ChildLocation(
                lat = 12.9716,
                lng = 77.5946,
                accuracyMeters = 12f,
                batteryPercent = 78,
                addressText = "Koramangala, Bengaluru",
                updatedAt = FIXED_NOW - 9 * MINUTE,
            ),
        ),
        ParentalMember(
            name = "Nila Prakash",
            id = "+919000001002",
            role = "child",
            deviceModel = "Android Phone",
            locationLastUpdatedAt = FIXED_NOW - 2 * HOUR,
            location = ChildLocation(
                lat = 12.9784,
                lng = 77.6408,
                accuracyMeters = 18f,
                batteryPercent = 34,
                addressText = "Indiranagar, Bengaluru",
                updatedAt = FIXED_NOW - 2 * HOUR,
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
