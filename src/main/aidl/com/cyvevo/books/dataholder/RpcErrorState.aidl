package com.cyvevo.books.dataholder;

parcelable RpcErrorState;
