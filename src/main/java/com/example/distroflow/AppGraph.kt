/*
 * Keeps one app-wide instance of each data repository, built from the application context and
 * exposed through properties only this object can set. initialize must run before any repository
 * property is read, because the lateinit properties throw UninitializedPropertyAccessException
 * until assigned. Calls after the first one return at once, so the repositories created first stay
 * in place for the life of the process.
 */
package com.example.distroflow

import android.content.Context
import com.example.distroflow.data.repo.AuthRepository
import com.example.distroflow.data.repo.CheckInRepository
import com.example.distroflow.data.repo.DealerRepository
import com.example.distroflow.data.repo.LocationRepository
import com.example.distroflow.data.repo.OrderRepository
import com.example.distroflow.data.repo.ProductRepository
import com.example.distroflow.data.repo.RemoteAuthRepository
import com.example.distroflow.data.repo.RemoteCheckInRepository
import com.example.distroflow.data.repo.RemoteDealerRepository
import com.example.distroflow.data.repo.RemoteLocationRepository
import com.example.distroflow.data.repo.RemoteOrderRepository
import com.example.distroflow.data.repo.RemoteProductRepository
import com.example.distroflow.data.repo.RemoteRouteRepository
import com.example.distroflow.data.repo.RemoteVisitRepository
import com.example.distroflow.data.repo.RouteRepository
import com.example.distroflow.data.repo.VisitRepository

object AppGraph {
    /**
     * Set only after all eight repositories are assigned, so a true value means every property is
     * ready to read.
     */
    private var initialized = false

    lateinit var authRepository: AuthRepository
        private set

    lateinit var productRepository: ProductRepository
        private set

    lateinit var checkInRepository: CheckInRepository
        private set

    lateinit var locationRepository: LocationRepository
        private set

    lateinit var dealerRepository: DealerRepository
        private set

    lateinit var orderRepository: OrderRepository
        private set

    lateinit var visitRepository: VisitRepository
        private set

    lateinit var routeRepository: RouteRepository
        private set

    fun initialize(context: Context) {
        if (initialized) return
        // Using applicationContext keeps these long-lived repositories from holding the Activity
        // passed in, which can be destroyed, for example on rotation, while this object lives on.
        val appContext = context.applicationContext
        authRepository = RemoteAuthRepository(appContext)
        productRepository = RemoteProductRepository(appContext)
        checkInRepository = RemoteCheckInRepository(appContext)
        locationRepository = RemoteLocationRepository(appContext)
        dealerRepository = RemoteDealerRepository(appContext)
        orderRepository = RemoteOrderRepository(appContext)
        visitRepository = RemoteVisitRepository(appContext)
        routeRepository = RemoteRouteRepository(appContext)
        initialized = true
    }
}
