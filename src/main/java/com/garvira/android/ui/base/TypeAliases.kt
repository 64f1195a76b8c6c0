/*
 * Each alias is the same type as its target, so Page and PageData, and StoreEpoxyModel and
 * BaseWidget, are interchangeable.
 */
package com.garvira.android.ui.base

// Base classes under the other names that their callers use.
typealias StorePagedDataSource<Value> = PagedDataSource<Value>
typealias Page<Value> = PagedDataSource.Page<Value>
typealias PageData<Value> = PagedDataSource.Page<Value>
typealias PagedSourceFactory<Value> = PagedDataSourceFactory<Value>
typealias StoreEpoxyModel<Props> = ConnectedCell<Props>
typealias BaseWidget<Props> = ConnectedCell<Props>
