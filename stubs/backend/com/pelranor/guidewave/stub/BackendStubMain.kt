// Stand-in for the GuideWave backend REST API (the real server is not part of this project),
// written from the calls in data/api/GuideWaveApi.kt. This entry starts it for runs of the app:
// port from the first argument or 8790, on 127.0.0.1, with demo accounts seeded.
package com.pelranor.guidewave.stub

import java.time.LocalDate
import java.time.ZoneId

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8790
    val stub = BackendStub.start(port)
    val zone = ZoneId.systemDefault()
    fun daysAgo(days: Long, hour: Int) = LocalDate.now(zone).minusDays(days).atTime(hour, 0).atZone(zone).toOffsetDateTime().toString()

    stub.addUser("guide@example.com", "password123", name = "Demo Guide")
    stub.addPastTour("guide@example.com", "Old Town walk", durationMinutes = 45, peak = 12, startedAt = daysAgo(1, 10))
    stub.addPastTour("guide@example.com", "Harbour at sunset", durationMinutes = 30, peak = 7, startedAt = daysAgo(3, 17))
    val companyId = stub.addCompany("Nile Tours", "owner@example.com", "password123")
    stub.addUser("staff@example.com", "password123", name = "Company Guide", accountType = "company_guide", companyId = companyId)

    println("GuideWave backend stand-in listening on ${stub.baseUrl}")
    println("Seeded (password123 for all):")
    println("  guide@example.com  individual guide, approved, plan Guide Pro, 2 past tours (Old Town walk, Harbour at sunset)")
    println("  owner@example.com  company owner of Nile Tours (approved, plan Company Basic, 3 guides max)")
    println("  staff@example.com  guide of Nile Tours")
    println("Checkout pages: http://127.0.0.1:$port/checkout/<id> (stay unpaid). Ctrl-C stops it.")
    Thread.sleep(Long.MAX_VALUE)
}
