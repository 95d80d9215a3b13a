package com.cytero.feature.appupdate
