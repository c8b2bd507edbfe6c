select 'mssql' as SOURCE
