package com.cytero.system.router.modo
