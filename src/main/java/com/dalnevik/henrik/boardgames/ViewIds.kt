package com.dalnevik.henrik.boardgames

import com.dalnevik.henrik.fiveinarow.R

/** The view ids that the screens read as ViewIds.x are R.id.x. */
typealias ViewIds = R.id
